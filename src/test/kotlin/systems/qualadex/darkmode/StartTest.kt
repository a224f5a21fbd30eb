/*
 * Checks that the Application is DarkModeApp and that a freshly built main screen activates only
 * the auto button, which matches the device's starting mode. It also checks that MOPUB_INITIALIZED
 * ends up stored as true.
 */
package systems.qualadex.darkmode

import androidx.preference.PreferenceManager
import com.google.android.material.button.MaterialButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {

    @Test
    fun startOpensTheMainScreenWithTheCurrentModeActivated() {
        assertTrue(app is DarkModeApp)

        val activity = mainScreen()
        idle()

        // The device starts in auto mode.
        val activated = listOf(R.id.radioDay, R.id.radioNight, R.id.radioAuto)
            .map { activity.findViewById<MaterialButton>(it).isActivated }
        assertEquals(listOf(false, false, true), activated)
        assertTrue(
            PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean(app.getString(R.string.MOPUB_INITIALIZED), false)
        )
    }
}
