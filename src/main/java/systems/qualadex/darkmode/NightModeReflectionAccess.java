/*
 * Switches the system night mode by calling methods on a UiModeManager through reflection. It
 * looks them up by name on the manager's runtime class, and any failure is printed and swallowed,
 * so callers get no error signal.
 */
package systems.qualadex.darkmode;

import android.app.UiModeManager;

import java.lang.reflect.Method;

public class NightModeReflectionAccess {
    
    public static void setNightModeActivated(UiModeManager uiModeManager, int uiMode) {
        boolean activated;
        // Only MODE_NIGHT_YES and MODE_NIGHT_NO map to a boolean. Any other mode returns without
        // invoking anything.
        switch (uiMode) {
            case UiModeManager.MODE_NIGHT_YES:
                activated = true;
                break;
            case UiModeManager.MODE_NIGHT_NO:
                activated = false;
                break;
            default:
                return;
        }
        try {
            // Hidden API, reached through reflection
            Method setNightModeActivated = uiModeManager.getClass().getDeclaredMethod("setNightModeActivated", boolean.class);
            // This lets the call go through even when the method is not public.
            setNightModeActivated.setAccessible(true);
            setNightModeActivated.invoke(uiModeManager, activated);
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }
    
    public static void setNightMode(UiModeManager uiModeManager, int uiMode) {
        try {
            // getDeclaredMethod finds the method only if the runtime class itself declares it, not
            // a superclass. The int mode is passed on unchanged.
            Method setNightMode = uiModeManager.getClass().getDeclaredMethod("setNightMode", int.class);
            setNightMode.invoke(uiModeManager, uiMode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
}
