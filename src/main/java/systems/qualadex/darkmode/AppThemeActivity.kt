/*
 * Base activity that, for supporters only, sets a dark theme matching the stored accent, with a
 * no-background variant on request. onCreate first copies the supporter flag and accent from an
 * older private preferences file into the default preferences when those hold no value. onResume
 * recreates the activity when either stored value differs from what onCreate read, so the theme
 * follows changes made elsewhere.
 */
package systems.qualadex.darkmode

import android.content.Context
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager

/**
 * An abstract activity class that applies the premium theme and color accent
 */
abstract class AppThemeActivity : AppCompatActivity() {

    var premium: Boolean = false
    var colorAccent: Int = ColorAccent.RED.id
    private var transparentBackground = false

    /**
     * Must be called before this class's onCreate runs, since that is where the flag is read.
     */
    fun withTransparentBackground(enableTransparentBackground: Boolean) {
        transparentBackground = enableTransparentBackground
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val supporterKey = getString(R.string.SUPPORTER_PACK_KEY)
        val colorAccentKey = getString(R.string.COLOR_ACCENT_KEY)

        // Retrieve a boolean stored in premium shared pref indicating if the user has purchased the supporter pack
        val premiumPref = getSharedPreferences("dark_mode_preferences", Context.MODE_PRIVATE)
        val defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this)

        // A false default value sends the lookup to the older file; apply() updates the in-memory
        // preferences at once, so the re-read returns the copied value.
        premium = defaultPreferences.getBoolean(supporterKey, false)
        if (!premium) {
            premium = premiumPref.getBoolean(supporterKey, false)
            defaultPreferences.edit().putBoolean(supporterKey, premium).apply()
            premium = defaultPreferences.getBoolean(supporterKey, false)
        }

        colorAccent = defaultPreferences.getInt(colorAccentKey, ColorAccent.RED.id)
        // RED doubles as the unset default, so only then is the older file's accent copied over.
        if (colorAccent == ColorAccent.RED.id) {
            val storedColorAccent = premiumPref.getInt(colorAccentKey, ColorAccent.RED.id)
            defaultPreferences.edit().putInt(colorAccentKey, storedColorAccent).apply()
        }

        // Any id other than BLUE or GREEN, including RED, gets the plain dark theme.
        if (premium) {
            val colorAccent = defaultPreferences.getInt(colorAccentKey, ColorAccent.RED.id)
            if (transparentBackground) {
                when (colorAccent) {
                    ColorAccent.BLUE.id -> setTheme(R.style.Theme_DarkMode_Blue_NoBackground)
                    ColorAccent.GREEN.id -> setTheme(R.style.Theme_DarkMode_Green_NoBackground)
                    else -> setTheme(R.style.Theme_DarkMode_NoBackground)
                }
            } else {
                when (colorAccent) {
                    ColorAccent.BLUE.id -> setTheme(R.style.Theme_DarkMode_Blue)
                    ColorAccent.GREEN.id -> setTheme(R.style.Theme_DarkMode_Green)
                    else -> setTheme(R.style.Theme_DarkMode)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val supporterKey = getString(R.string.SUPPORTER_PACK_KEY)
        val colorAccentKey = getString(R.string.COLOR_ACCENT_KEY)
        val newPremium = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(supporterKey, false)
        val newColorAccent = PreferenceManager.getDefaultSharedPreferences(this).getInt(
            colorAccentKey,
            ColorAccent.RED.id
        )
        // Example: onCreate read accent 1 and the chooser has since stored 2, so the activity
        // restarts with the blue theme.
        if (premium != newPremium || newColorAccent != colorAccent) {
            recreate()
        }
    }

    /**
     * The toolbar's up arrow acts like the back button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }
}
