/*
 * Receives a broadcast carrying a Mode and sets the system UiModeManager night mode to yes, no or
 * auto to match it.
 */
package systems.qualadex.darkmode

import android.app.UiModeManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class TimedDarkModeManager: BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Both parameters are nullable here, so a missing context or intent leaves the night mode
        // unchanged.
        if (context != null && intent != null) {
            // The sender must put a Mode under this key, because the cast expects a non-null Mode.
            val userDefinedMode = intent.getSerializableExtra(NightModeManager.TIMED_DARK_MODE_KEY) as Mode
            Log.e("DEBUG","onReceive $userDefinedMode")
            val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
            when(userDefinedMode) {
                Mode.NIGHT_MODE -> uiModeManager.nightMode = UiModeManager.MODE_NIGHT_YES
                Mode.DAY_MODE -> uiModeManager.nightMode = UiModeManager.MODE_NIGHT_NO
                Mode.AUTO_MODE -> uiModeManager.nightMode = UiModeManager.MODE_NIGHT_AUTO
            }
        }
    }
}
