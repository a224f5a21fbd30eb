/*
 * Runs each notification button's intent on a worker thread and passes its action to
 * NightModeManager.activate.
 */
package systems.qualadex.darkmode

import android.app.IntentService
import android.content.Intent

class DarkModeNotificationReceiver(val name: String = "Dark Mode Notification") : IntentService(name) {
    override fun onHandleIntent(intent: Intent?) {
        NightModeManager.activate(baseContext, intent!!.action)
    }
}
