/*
 * Hosts the supported-apps list fragment under a toolbar, with an info card above it. Whether the
 * card shows comes from a default shared preference that is true when unset. Ticking the check box
 * stores false, so the card stays hidden on later launches, while the OK button only hides it on
 * the current screen.
 */
package systems.qualadex.darkmode.appList

import android.os.Bundle
import android.view.View
import androidx.cardview.widget.CardView
import androidx.preference.PreferenceManager
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import systems.qualadex.darkmode.AppThemeActivity
import systems.qualadex.darkmode.R

class SupportedAppsActivity : AppThemeActivity() {

    private val SUPPORTED_APPS_SHOW_INFO_CARD = "SUPPORTED_APPS_SHOW_INFO_CARD"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_supported_apps)

        val toolbar: MaterialToolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        val showInfoCard = PreferenceManager.getDefaultSharedPreferences(this)
            .getBoolean(SUPPORTED_APPS_SHOW_INFO_CARD, true)
        findViewById<CardView>(R.id.info_card).visibility = if (showInfoCard) View.VISIBLE else View.GONE
        findViewById<MaterialCheckBox>(R.id.check_box).setOnClickListener {
            if (it is MaterialCheckBox) {
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean(SUPPORTED_APPS_SHOW_INFO_CARD, !it.isChecked).apply()
            }
        }
        findViewById<MaterialButton>(R.id.ok_button).setOnClickListener {
            // The card is hidden only in the current view; unless the box was ticked, it returns
            // the next time the activity is created.
            findViewById<CardView>(R.id.info_card).visibility = View.GONE
        }

        // After recreation the FragmentManager restores the fragment itself, so adding it again
        // would stack a duplicate.
        if (savedInstanceState == null) {
            val fragment = SupportedAppsFragment.newInstance()
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, fragment)
                .commit()
        }
    }
}
