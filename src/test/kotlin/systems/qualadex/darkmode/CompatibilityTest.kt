/*
 * Runs CompatibilityCheckActivity from day mode and waits until its model reports done. It then
 * checks the count of supported modes, the icon and texts shown, the link to ErrorActivity, and
 * that destroying the screen puts day mode back.
 */
package systems.qualadex.darkmode

import android.app.UiModeManager
import android.view.View
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class CompatibilityTest : AppTest() {

    @Test
    fun theCheckTriesEachModeShowsTheResultAndPutsTheUsersModeBack() {
        NightModeManager.activateDayMode(app)
        val controller = Robolectric.buildActivity(CompatibilityCheckActivity::class.java).setup()
        val model = controller.get().model
        // The check finishes asynchronously, so each pass idles the main looper and sleeps 100 ms
        // until done is true, for up to 20 seconds.
        waitFor(20) { idle(); Thread.sleep(100); model.done.value == true }
        idle()

        val activity = controller.get()
        fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
        // Android 10+ has no hidden call for auto: day and night pass, auto fails.
        assertEquals(2, model.getSupportedModes())
        assertEquals(R.drawable.ic_warning_24dp, shadowOf(activity.findViewById<ImageView>(R.id.auto_mode_check_image).drawable).createdFromResId)
        assertEquals(listOf(true, true, false, false), listOf(R.id.info_layout, R.id.phone_supported_text, R.id.phone_not_supported_text, R.id.read_more_button).map { shown(it) })

        activity.findViewById<View>(R.id.read_more_button).performClick()
        assertEquals(ErrorActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        controller.pause().stop().destroy()
        assertEquals(UiModeManager.MODE_NIGHT_NO, uiModeManager.nightMode)
    }
}
