/*
 * Sets up the application at start. It records whether the ad SDK is already initialized and
 * starts that SDK only for users without the supporter pack. For supporters who enabled it, it
 * posts the persistent mode-switch notification again.
 */
package systems.qualadex.darkmode

import android.content.Context
import android.support.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import androidx.preference.PreferenceManager
import com.applovin.sdk.AppLovinSdk
import com.safedk.android.internal.DexBridge
import com.safedk.android.utils.Logger

class DarkModeApp : MultiDexApplication() {

    override fun onCreate() {
        Logger.d("SafeDK|SafeDK: App> Lsystems/qualadex/darkmode/DarkModeApp;->onCreate()V")
        DexBridge.appClassOnCreateBefore(this)
        super.onCreate()
        val appLovinSdk = AppLovinSdk.getInstance(this)
        // The current state is stored first, so a flag left by an earlier run is replaced for this
        // process. The asynchronous initialization callback below later sets it to true.
        PreferenceManager.getDefaultSharedPreferences(
            applicationContext
        ).edit().putBoolean(getString(R.string.MOPUB_INITIALIZED), appLovinSdk.isInitialized)
            .apply()
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        val isSupporter = preferences.getBoolean(getString(R.string.SUPPORTER_PACK_KEY), false)
        val isNotificationEnabled =
            preferences.getBoolean(getString(R.string.NOTIFICATION_ENABLED_KEY), false)
        if (!isSupporter) {
            appLovinSdk.setMediationProvider("max")
            appLovinSdk.initializeSdk {
                // Mark the ad SDK as initialized
                PreferenceManager.getDefaultSharedPreferences(applicationContext)
                    .edit().putBoolean(getString(R.string.MOPUB_INITIALIZED), true).apply()
            }
        }
        // Only supporters get the notification, and only when they have turned it on.
        if (isSupporter && isNotificationEnabled) {
            DarkModeNotification.enable(this)
        }
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }
}
