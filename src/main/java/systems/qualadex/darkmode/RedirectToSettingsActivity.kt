/*
 * Shows a screen whose button opens the system dark-theme settings. If starting that intent
 * throws, it falls back to display settings with a fragment-arguments bundle naming dark_ui_mode,
 * and it swallows any second failure. Each start goes through startActivityLogged, which logs a
 * fixed message before starting the intent.
 */
package systems.qualadex.darkmode

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.appcompat.widget.Toolbar
import com.google.android.material.button.MaterialButton
import com.safedk.android.utils.Logger

class RedirectToSettingsActivity : AppThemeActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_redirect_to_settings)

            val toolbar = findViewById<Toolbar>(R.id.toolbar)
            setSupportActionBar(toolbar)

            supportActionBar?.setDisplayShowTitleEnabled(false)

            val settingsButton = findViewById<MaterialButton>(R.id.open_settings_button)
            settingsButton.setOnClickListener {
                // ACTION_DARK_THEME_SETTINGS may have no handler on a device; startActivity then
                // throws ActivityNotFoundException, and the fallback below runs.
                try {
                    startActivityLogged(
                        this,
                        Intent(Settings.ACTION_DARK_THEME_SETTINGS)
                    )
                } catch (e: Exception) {
                    // A failure here is caught and ignored, so the button can end up doing
                    // nothing.
                    try {
                        val bundle = Bundle()
                        bundle.putString(":settings:fragment_args_key", "dark_ui_mode")
                        val intent = Intent(Settings.ACTION_DISPLAY_SETTINGS)
                        intent.putExtra(":settings:show_fragment_args", bundle)
                        startActivityLogged(this, intent)
                    } catch (e: Exception) {
                        // Do nothing
                    }
                }
            }
        }

        companion object {
            // Logs the call and starts the activity unless the intent is null
            @JvmStatic
            fun startActivityLogged(
                activity: RedirectToSettingsActivity,
                intent: Intent?
            ) {
                Logger.d("SafeDK-Special|SafeDK: Call> Lsystems/qualadex/darkmode/RedirectToSettingsActivity;->startActivity(Landroid/content/Intent;)V")
                if (intent == null) {
                    return
                }
                activity.startActivity(intent)
            }
        }
}
