/*
 * Turns each alarm broadcast into a system mode change: it reads the Mode id under
 * TIMED_DARK_MODE_KEY and calls the matching NightModeManager activate method.
 */
package systems.qualadex.darkmode

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import systems.qualadex.darkmode.Mode.AUTO_MODE
import systems.qualadex.darkmode.Mode.DAY_MODE
import systems.qualadex.darkmode.Mode.NIGHT_MODE
import systems.qualadex.darkmode.Mode.Companion.getModeFromId

class NightModeReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null context or intent is ignored, and the ChangeStatus each activation returns is
        // discarded.
        if (context != null && intent != null) {
            // An intent without the extra defaults to night mode.
            val id = intent.getIntExtra(
                NightModeManager.TIMED_DARK_MODE_KEY,
                Mode.NIGHT_MODE.id)

            when (getModeFromId(id)) {
                DAY_MODE -> NightModeManager.activateDayMode(context)
                NIGHT_MODE -> NightModeManager.activateNightMode(context)
                AUTO_MODE -> NightModeManager.activateAutoMode(context)
            }
        }
    }
}
