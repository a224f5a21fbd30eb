/*
 * Switches the system night mode now, or schedules alarms that switch it later. Each activate
 * method reads UiModeManager.nightMode and returns NOTHING if the requested mode is already set.
 * Otherwise it records the request under CURRENT_MODE_KEY, applies it through
 * NightModeReflectionAccess (one entry point up to Android P, another after), and reports SUCCESS
 * or FAIL by whether the service value changed. The scheduling methods post PendingIntent
 * broadcasts to NightModeReceiver that carry a Mode id under TIMED_DARK_MODE_KEY, and the receiver
 * feeds that id back into the activate methods. Request codes keep the recurring, timed-night and
 * timed-day alarms apart.
 */
package systems.qualadex.darkmode

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.preference.PreferenceManager
import java.util.Calendar
import java.util.concurrent.TimeUnit
import systems.qualadex.darkmode.Mode.AUTO_MODE
import systems.qualadex.darkmode.Mode.DAY_MODE
import systems.qualadex.darkmode.Mode.NIGHT_MODE
import systems.qualadex.darkmode.Mode.Companion.getModeFromId

object NightModeManager {


    /**
     * Intent extra key that holds the Mode id NightModeReceiver acts on.
     */
    const val TIMED_DARK_MODE_KEY = "TIMED_DARK_MODE_KEY"

    const val ACTION_TOGGLE = "ACTION_NIGHT_TOGGLE"
    const val ACTION_DAY_MODE_ON = "ACTION_DAY_MODE_ON"
    const val ACTION_NIGHT_MODE_ON = "ACTION_NIGHT_MODE_ON"
    const val ACTION_AUTO_MODE_ON = "ACTION_AUTO_MODE_ON"
    /**
     * Preference key also read and observed by MutableModeData.
     */
    const val CURRENT_MODE_KEY = "CURRENT_MODE_KEY"


    /**
     * All scheduled intents target the same receiver and differ only in an extra, which
     * PendingIntent matching ignores, so only these codes keep the three alarms distinct.
     */
    private const val RECURRING_NIGHT_MODE_REQUEST_CODE = 0
    private const val TIMED_NIGHT_MODE_REQUEST_CODE = 1
    private const val TIMED_DAY_MODE_REQUEST_CODE = 2


    /**
     * In the activate methods, NOTHING means no switch was tried and FAIL means the service value
     * was unchanged after the attempt.
     */
    enum class ChangeStatus { SUCCESS, FAIL, NOTHING }

    /**
     * The toggle maps AUTO and NO to night and YES to day, so toggling out of automatic always
     * lands on night. Any other service value, an unknown action or a null action is logged and
     * yields NOTHING.
     */
    fun activate(context: Context, action: String?): ChangeStatus {
        when (action) {
            ACTION_TOGGLE -> {
                val uiModeManager =
                    context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
                when (uiModeManager.nightMode) {
                    UiModeManager.MODE_NIGHT_AUTO -> return activateNightMode(context)
                    UiModeManager.MODE_NIGHT_NO -> return activateNightMode(context)
                    UiModeManager.MODE_NIGHT_YES -> return activateDayMode(context)
                    else -> Log.e(
                        "Dark Mode",
                        "Internal Error: NightModeManager cannot handle " + uiModeManager.nightMode
                    )
                }
            }
            ACTION_NIGHT_MODE_ON -> return activateNightMode(context)
            ACTION_DAY_MODE_ON -> return activateDayMode(context)
            ACTION_AUTO_MODE_ON -> return activateAutoMode(context)
            else -> Log.e("Dark Mode", "The mode received by NightModeManager was null. Nothing activated.")
        }
        return ChangeStatus.NOTHING
    }


   fun activateNightMode(context: Context): ChangeStatus {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        val oldMode = uiModeManager.nightMode
        // Compares the Mode id directly with the service value, so this check relies on Mode ids
        // sharing the UiModeManager night-mode constant values.
        if (NIGHT_MODE.id == oldMode) return ChangeStatus.NOTHING


        // The key is written before the switch, so observers of CURRENT_MODE_KEY see the requested
        // mode even when this call then returns FAIL.
        PreferenceManager.getDefaultSharedPreferences(context)?.edit()?.putInt(
            CURRENT_MODE_KEY,
            NIGHT_MODE.id
        )?.apply()

        // P and below use setNightMode; later releases use setNightModeActivated, both reached
        // through NightModeReflectionAccess.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            NightModeReflectionAccess.setNightMode(uiModeManager, UiModeManager.MODE_NIGHT_YES)
        } else {
            NightModeReflectionAccess.setNightModeActivated(uiModeManager, UiModeManager.MODE_NIGHT_YES)
        }

        // Re-reading the service after the call is the only success test: an unchanged value gives
        // FAIL.
        val newMode = uiModeManager.nightMode
        return if (oldMode == newMode)
            ChangeStatus.FAIL
        else
            ChangeStatus.SUCCESS
    }

    /**
     * Same sequence as activateNightMode, with DAY_MODE and MODE_NIGHT_NO.
     */
    fun activateDayMode(context: Context): ChangeStatus {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        val oldMode = uiModeManager.nightMode
        if (DAY_MODE.id == oldMode) return ChangeStatus.NOTHING


        PreferenceManager.getDefaultSharedPreferences(context)?.edit()?.putInt(
            CURRENT_MODE_KEY,
            DAY_MODE.id
        )?.apply()

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            NightModeReflectionAccess.setNightMode(uiModeManager, UiModeManager.MODE_NIGHT_NO)
        } else {
            NightModeReflectionAccess.setNightModeActivated(uiModeManager, UiModeManager.MODE_NIGHT_NO)
        }

        val newMode = uiModeManager.nightMode
        return if (oldMode == newMode)
            ChangeStatus.FAIL
        else
            ChangeStatus.SUCCESS
    }


    /**
     * Same sequence as activateNightMode, with AUTO_MODE and MODE_NIGHT_AUTO.
     */
    fun activateAutoMode(context: Context): ChangeStatus {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        val oldMode = uiModeManager.nightMode
        if (AUTO_MODE.id == oldMode) return ChangeStatus.NOTHING


            PreferenceManager.getDefaultSharedPreferences(context)?.edit()?.putInt(
                CURRENT_MODE_KEY,
                AUTO_MODE.id
            )?.apply()

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            NightModeReflectionAccess.setNightMode(uiModeManager, UiModeManager.MODE_NIGHT_AUTO)
        } else {
            NightModeReflectionAccess.setNightModeActivated(uiModeManager, UiModeManager.MODE_NIGHT_AUTO)
        }

        val newMode = uiModeManager.nightMode
        return if (oldMode == newMode)
            ChangeStatus.FAIL
        else
            ChangeStatus.SUCCESS
    }

    /**
     * Reads the live service value, not the stored preference.
     */
    fun getUIMode(context: Context): Mode {
        val uiManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        return getModeFromId(uiManager.nightMode)

    }

    /**
     * Returns a new instance on every call, with no preference attached until initPreference is
     * called on it.
     */
    fun getMutableLiveDataMode() = MutableModeData()


    /**
     * Any mode other than NIGHT_MODE, including AUTO_MODE, maps to the day request code, so a
     * timed AUTO alarm would take the day alarm's slot.
     */
    private fun getRequestCode(mode: Mode) = if (mode == NIGHT_MODE)
        TIMED_NIGHT_MODE_REQUEST_CODE
    else
        TIMED_DAY_MODE_REQUEST_CODE

    private fun getIntent(context: Context, mode: Mode): Intent =
        Intent(
            context,
            NightModeReceiver::class.java
        ).putExtra(TIMED_DARK_MODE_KEY, mode.id)


    /**
     * Starting now and repeating every fifteen minutes, broadcasts an intent asking the receiver
     * for night mode. FLAG_CANCEL_CURRENT replaces any earlier PendingIntent under request code 0.
     * RTC alarms do not wake the device, and repeating alarms may be delivered inexactly.
     */
    fun startRecurringTask(context: Context) {
        val now = System.currentTimeMillis()

        val pendingIntent = PendingIntent.getBroadcast(
            context,
            RECURRING_NIGHT_MODE_REQUEST_CODE,
            getIntent(context, NIGHT_MODE),
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        alarmManager.setRepeating(
            AlarmManager.RTC,
            now,
            AlarmManager.INTERVAL_FIFTEEN_MINUTES,
            pendingIntent
        )
    }


    /**
     * Rebuilds the same request code and intent, so AlarmManager.cancel matches the alarm set by
     * startRecurringTask.
     */
    fun cancelRecurringTask(context: Context) {
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            RECURRING_NIGHT_MODE_REQUEST_CODE,
            getIntent(context, NIGHT_MODE),
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        // cancel if already existed
        alarmManager.cancel(pendingIntent)
    }


    /**
     * Reads the day and night start times as milliseconds after midnight, defaulting to 9 h
     * (32,400,000 ms) and 18 h (64,800,000 ms). It splits each value with
     * AppHelper.convertMsToPair into the hour and minute passed to scheduleNightMode, and returns
     * NOTHING after scheduling both.
     */
    fun scheduleTimedNightMode(context: Context): ChangeStatus {
        val dayModeStartingTimeFull =
            PreferenceManager.getDefaultSharedPreferences(context)?.getLong(
                context.getString(R.string.TIMED_DAY_MODE),
                // Start day mode at 9am
                TimeUnit.HOURS.toMillis(9)
            )

        val nightModeStartingTimeFull =
            PreferenceManager.getDefaultSharedPreferences(context)?.getLong(
                context.getString(R.string.TIMED_NIGHT_MODE),
                // Start night mode at 6pm
                TimeUnit.HOURS.toMillis(18)
            )

        // FAIL is returned only when one of the preference lookups yields null.
        if (dayModeStartingTimeFull == null || nightModeStartingTimeFull == null) return ChangeStatus.FAIL

        val dayModeTimePair = AppHelper.convertMsToPair(dayModeStartingTimeFull)
        val nightModeTimePair = AppHelper.convertMsToPair(nightModeStartingTimeFull)

        scheduleNightMode(context, dayModeTimePair.first, dayModeTimePair.second, DAY_MODE)
        scheduleNightMode(context, nightModeTimePair.first, nightModeTimePair.second, NIGHT_MODE)

        return ChangeStatus.NOTHING
    }

    /**
     * Builds today's date at the given hour and minute; the current seconds and milliseconds are
     * kept.
     */
    fun scheduleNightMode(context: Context, hourOfDay: Int, minOfHour: Int, mode: Mode) {
        val calendar = Calendar.getInstance()
        calendar[Calendar.HOUR_OF_DAY] = hourOfDay
        calendar[Calendar.MINUTE] = minOfHour

        // A time already past moves one day ahead. Example: at 20:00 with 18:00 requested, the
        // first alarm is tomorrow at 18:00, then every INTERVAL_DAY.
        if (calendar.timeInMillis < System.currentTimeMillis()) {
            calendar.timeInMillis += TimeUnit.DAYS.toMillis(1)
        }

        // FLAG_CANCEL_CURRENT drops the earlier PendingIntent for this mode's request code, so
        // rescheduling replaces that mode's alarm rather than adding a second one.
        val pendingIntent = PendingIntent.getBroadcast(
            context, getRequestCode(mode), getIntent(context, mode),
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.setRepeating(
            AlarmManager.RTC,
            calendar.timeInMillis,
            AlarmManager.INTERVAL_DAY,
            pendingIntent
        )
    }


    /**
     * Cancels both timed alarms; the recurring alarm is left to cancelRecurringTask.
     */
    fun cancelTimedNightMode(context: Context) {
        cancelTimedNightMode(context, NIGHT_MODE)
        cancelTimedNightMode(context, DAY_MODE)
    }

    private fun cancelTimedNightMode(context: Context, mode: Mode) {
        val pendingIntent = PendingIntent.getBroadcast(
            context, getRequestCode(mode), getIntent(context, mode),
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        // cancel alarm
        alarmManager.cancel(pendingIntent)
    }


    /**
     * FLAG_NO_CREATE returns null when no matching PendingIntent exists, so this reports whether
     * one exists without creating it; it does not ask AlarmManager about the alarm itself.
     */
    fun isTaskSet(context: Context, requestCode: Int, task: Intent) = PendingIntent.getBroadcast(
        context, requestCode,
        task, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
    ) != null


}
