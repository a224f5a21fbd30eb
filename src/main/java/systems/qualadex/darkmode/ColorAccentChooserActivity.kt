/*
 * Lets the user pick an accent by building one radio button per ColorAccent entry, checking the
 * stored one, and saving a new choice to default preferences. Each save recreates the activity, so
 * the inherited onCreate applies the theme for the new accent and the buttons are rebuilt.
 */
package systems.qualadex.darkmode

import android.os.Bundle
import android.util.Log
import android.widget.RadioGroup
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.radiobutton.MaterialRadioButton

class ColorAccentChooserActivity: AppThemeActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_color_accent_chooser)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayShowTitleEnabled(false)

        createRadioButtons()
    }

    private fun createRadioButtons() {

        val colorAccentKey = getString(R.string.COLOR_ACCENT_KEY)
        val selectedAccent = PreferenceManager.getDefaultSharedPreferences(this).getInt(
            colorAccentKey,
            ColorAccent.RED.id
        )
        findViewById<RadioGroup>(R.id.accent_radio_group).removeAllViews()

        for (accent in ColorAccent.values()) {
            val accentRadioButton = MaterialRadioButton(this)
            // Using the accent id as the view id makes the group's checkedId equal the accent id.
            accentRadioButton.id = accent.id
            accentRadioButton.text = accent.displayName
            accentRadioButton.setTextColor(ContextCompat.getColor(this, R.color.primaryTextColor))

            findViewById<RadioGroup>(R.id.accent_radio_group).addView(accentRadioButton)
            // Checked before the listener is attached below, so restoring the stored choice
            // triggers no save or recreate.
            if (accent.id == selectedAccent) {
                accentRadioButton.isChecked = true
            }
        }

        // Indexing by id minus one relies on the ids 1 to 3 following declaration order, e.g.
        // checkedId 3 gives GREEN.
        findViewById<RadioGroup>(R.id.accent_radio_group).setOnCheckedChangeListener { group, checkedId ->

            Log.e("ACCENT CHOOSER", "Select $checkedId")

            // Radio button ids are the accent ids, which start at 1
            val selectedAccent = ColorAccent.values()[checkedId - 1]
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putInt(
                    colorAccentKey,
                    selectedAccent.id
                )
                .apply()

            recreate()
        }
    }

    /**
     * Detaches the listener while the activity is torn down.
     */
    override fun onDestroy() {
        super.onDestroy()
        findViewById<RadioGroup>(R.id.accent_radio_group).setOnCheckedChangeListener(null)
    }
}
