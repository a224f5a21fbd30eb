// Stand-in for the device's UI-mode service, a host these machines lack: a Robolectric shadow of
// UiModeManager whose hidden setNightModeActivated does what the device's service does, which
// Robolectric's own shadow does not implement. Registered in robolectric.properties.
package stubs.host

import android.app.UiModeManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowUIModeManager

@Implements(UiModeManager::class)
class ShadowUiModeService : ShadowUIModeManager() {

    /** Night mode yes for true, no for false; the change is reported as done. */
    @Implementation
    protected fun setNightModeActivated(active: Boolean): Boolean {
        setNightMode(if (active) UiModeManager.MODE_NIGHT_YES else UiModeManager.MODE_NIGHT_NO)
        return true
    }

    companion object {
        /** Each test starts on a new device. */
        @Resetter
        @JvmStatic
        fun resetDevice() = ShadowUIModeManager.reset()
    }
}
