package systems.qualadex.darkmode

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.preference.PreferenceManager

/**
 * This class gets initiated on every Boot Completion
 * When a boot is completed this class re-enables the dark mode notification & the night mode
 */
class BootListener : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {

        // Both are nullable in this signature; nothing can be restored without them.
        if (context == null || intent == null) {
            return
        }

        // Only boot completion is handled; any other action is ignored.
        when (intent.action) {

            Intent.ACTION_BOOT_COMPLETED -> {

                val preferences = PreferenceManager.getDefaultSharedPreferences(context)

                // Re-enable the notification if it was previously enabled by the user
                val notificationActive = preferences.getBoolean(
                    context.getString(R.string.NOTIFICATION_ENABLED_KEY),
                    false
                )

                if (notificationActive) {
                    DarkModeNotification.enable(context)
                }

                // Re-enable the timed night mode on boot if it was previously enabled by the user
                val timedNightModeActive =
                    preferences.getBoolean(context.getString(R.string.TIMED_NIGHT_MODE_ACTIVE), false)

                if (timedNightModeActive) {
                    NightModeManager.scheduleTimedNightMode(context)
                }

                // Set the mode according to the current active mode
                val modeId = preferences.getInt(NightModeManager.CURRENT_MODE_KEY, Mode.NIGHT_MODE.id)
                val mode = Mode.getModeFromId(modeId)

                // An id that maps to no known mode leaves the current mode unchanged.
                when (mode) {
                    Mode.NIGHT_MODE -> NightModeManager.activateNightMode(context)
                    Mode.DAY_MODE -> NightModeManager.activateDayMode(context)
                    Mode.AUTO_MODE -> NightModeManager.activateAutoMode(context)
                    else -> return
                }
            }
        }
    }
}
