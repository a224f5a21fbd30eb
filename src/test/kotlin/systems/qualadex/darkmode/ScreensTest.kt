package systems.qualadex.darkmode

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ScreensTest : AppTest() {

    private fun canOpen(action: String) = shadowOf(app.packageManager).addResolveInfoForIntent(
        Intent(action),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "settings"; name = action } }
    )

    @Test
    fun redirectOpensTheDarkThemeSettingsOrElseTheDisplaySettings() {
        val activity = Robolectric.buildActivity(RedirectToSettingsActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.open_settings_button).performClick()
        assertEquals(Settings.ACTION_DARK_THEME_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        shadowOf(app).checkActivities(true)
        canOpen(Settings.ACTION_DISPLAY_SETTINGS)
        activity.findViewById<View>(R.id.open_settings_button).performClick()
        val fallback = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_DISPLAY_SETTINGS, fallback.action)
        assertEquals("dark_ui_mode", fallback.getBundleExtra(":settings:show_fragment_args")?.getString(":settings:fragment_args_key"))
    }
}
