/*
 * Covers how the app changes the system night mode. It checks the day, night and auto buttons on
 * the main screen with their success card and settings fallback. It also checks the timed night
 * mode that schedules daily alarms, and the receiver those alarms reach. Each result is read back
 * from UiModeManager, shared preferences or Robolectric's shadows of AlarmManager and started
 * activities.
 */
package systems.qualadex.darkmode

import android.app.AlarmManager
import android.app.TimePickerDialog
import android.app.UiModeManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class ModeSwitchTest : AppTest() {

    @Test
    fun mainScreenButtonsSwitchTheModeAndShowTheSuccessCard() {
        val activity = mainScreen()
        // A successful switch activates the pressed button, shows the success card with that
        // mode's title and stores PHONE_SUPPORTED_KEY as true.
        activity.findViewById<MaterialButton>(R.id.radioNight).performClick()

        assertEquals(UiModeManager.MODE_NIGHT_YES, uiModeManager.nightMode)
        assertTrue(activity.findViewById<MaterialButton>(R.id.radioNight).isActivated)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.item_message_success).visibility)
        assertEquals("You switched to night mode", activity.findViewById<TextView>(R.id.success_title).text)
        val preferences = PreferenceManager.getDefaultSharedPreferences(app)
        assertTrue(preferences.getBoolean(app.getString(R.string.PHONE_SUPPORTED_KEY), false))

        activity.findViewById<MaterialButton>(R.id.radioDay).performClick()
        assertEquals(UiModeManager.MODE_NIGHT_NO, uiModeManager.nightMode)
        assertEquals("You switched to day mode", activity.findViewById<TextView>(R.id.success_title).text)

        // A click on the success card opens ErrorActivity, while a click on the main content hides
        // the card again.
        activity.findViewById<View>(R.id.item_message_success).performClick()
        assertEquals(ErrorActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        activity.findViewById<View>(R.id.activity_main_content).performClick()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.item_message_success).visibility)
    }

    @Test
    fun aModeTheDeviceCannotSetOpensTheDarkThemeSettings() {
        val activity = mainScreen()
        activity.findViewById<MaterialButton>(R.id.radioDay).performClick()
        // Drops the intents started so far, so the next read sees only what the auto click starts.
        shadowOf(activity).clearNextStartedActivities()
        // Android 10+ sets auto through no hidden call, so the mode stays day: FAIL.
        activity.findViewById<MaterialButton>(R.id.radioAuto).performClick()

        assertEquals(UiModeManager.MODE_NIGHT_NO, uiModeManager.nightMode)
        assertEquals("android.settings.DARK_THEME_SETTINGS", shadowOf(activity).nextStartedActivity.action)
        // A mode the device cannot set leads to the dark theme settings, while the error card
        // stays hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.item_message_error).visibility)
    }

    @Test
    fun timedNightModeSchedulesTheAlarmsThatSwitchTheMode() {
        val activity = mainScreen()
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // Ticking the checkbox schedules exactly two alarms, and one of them carries the night
        // mode id.
        activity.findViewById<MaterialCheckBox>(R.id.timed_checkbox).performClick()
        assertEquals(2, alarms.scheduledAlarms.size)

        // The chip opens a 24-hour TimePickerDialog; confirming 21:45 shows that time on the chip
        // and stores AppHelper.convertToMs(21, 45) under TIMED_NIGHT_MODE.
        activity.findViewById<View>(R.id.timed_night_mode_time_chip).performClick()
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        assertTrue(shadowOf(picker).is24HourView)
        picker.updateTime(21, 45)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("21:45", activity.findViewById<TextView>(R.id.timed_night_mode_time_chip).text)
        val preferences = PreferenceManager.getDefaultSharedPreferences(app)
        assertEquals(AppHelper.convertToMs(21, 45), preferences.getLong(app.getString(R.string.TIMED_NIGHT_MODE), 0))

        // Picks the alarm whose PendingIntent carries Mode.NIGHT_MODE.id under
        // TIMED_DARK_MODE_KEY; first throws if no alarm matches, and !! throws if it has no
        // operation.
        val nightAlarm = alarms.scheduledAlarms.first { shadowOf(it.operation!!).savedIntent
            .getIntExtra(NightModeManager.TIMED_DARK_MODE_KEY, -1) == Mode.NIGHT_MODE.id }
        // INTERVAL_DAY makes the alarm repeat every 24 hours, and firing it by hand followed by an
        // idle must switch the system to night mode.
        assertEquals(AlarmManager.INTERVAL_DAY, nightAlarm.interval)
        nightAlarm.operation!!.send()
        idle()
        assertEquals(UiModeManager.MODE_NIGHT_YES, uiModeManager.nightMode)

        // Unticking the checkbox cancels both alarms.
        activity.findViewById<MaterialCheckBox>(R.id.timed_checkbox).performClick()
        assertEquals(0, alarms.scheduledAlarms.size)
    }

    @Test
    fun timedDarkModeManagerAppliesTheModeInItsExtra() {
        // The broadcast names TimedDarkModeManager as its component and carries the Mode value
        // itself as the extra; the idle lets the receiver run before the mode is read.
        app.sendBroadcast(Intent(app, TimedDarkModeManager::class.java)
            .putExtra(NightModeManager.TIMED_DARK_MODE_KEY, Mode.NIGHT_MODE))
        idle()
        assertEquals(UiModeManager.MODE_NIGHT_YES, uiModeManager.nightMode)
    }
}
