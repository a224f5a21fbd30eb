/*
 * Screen that explains a failure and offers two ways out: a FAQ page opened through a view intent
 * and a jump into system settings. Both the extra solution section and a working settings button
 * need Android 8.0 or newer. On older versions the section is hidden and the settings button does
 * nothing.
 */
package systems.qualadex.darkmode

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import com.google.android.material.button.MaterialButton

class ErrorActivity : AppThemeActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_error)

        // toolbar
        setSupportActionBar(findViewById(R.id.toolbar))
        // The toolbar serves as the action bar, but its title is turned off.
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // show the alternative solution only on Android 8.0 (API 26) and newer
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            findViewById<LinearLayout>(R.id.solution_greater_android_o).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.solution_greater_android_o).visibility = View.GONE
        }
            // open FAQ
            findViewById<MaterialButton>(R.id.open_faq_button)
                .setOnClickListener {
                    // ACTION_VIEW lets whichever app handles web links open the FAQ page.
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://app.example/en-US/faq.html")
                        )
                    )
                }

            // open settings
            findViewById<MaterialButton>(R.id.open_settings_button)
                .setOnClickListener {
                    // Below Android 8.0 the click is ignored, which matches the hidden solution
                    // section.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        try {
                            // Display settings are tried first. If no activity handles them, the
                            // general settings screen is tried next, and a second failure is
                            // swallowed so the click simply has no effect.
                            startActivityForResult(Intent(Settings.ACTION_DISPLAY_SETTINGS), 0)
                        } catch (e: ActivityNotFoundException) {
                            try {
                                startActivityForResult(Intent(Settings.ACTION_SETTINGS), 0)
                            } catch (e: ActivityNotFoundException) {
                                // no settings screen available, ignore
                            }
                        }
                    }
                }
    }
}
