// Stand-in for the AppLovin ad SDK (ad service, not served): it initializes and calls back, and
// serves no ads.
package com.applovin.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.WeakHashMap

class AppLovinSdk private constructor() {

    fun interface SdkInitializationListener {
        fun onSdkInitialized(configuration: AppLovinSdkConfiguration)
    }

    /** No ad server says where the user is, so the consent dialog state stays UNKNOWN. */
    val configuration = AppLovinSdkConfiguration(AppLovinSdkConfiguration.ConsentDialogState.UNKNOWN)

    @Volatile
    var isInitialized = false
        private set

    /** There is one provider here, itself. */
    fun setMediationProvider(name: String) {
    }

    fun initializeSdk(listener: SdkInitializationListener) {
        isInitialized = true
        Handler(Looper.getMainLooper()).post { listener.onSdkInitialized(configuration) }
    }

    companion object {
        private val instances = WeakHashMap<Context, AppLovinSdk>()

        /** One instance per application. */
        @JvmStatic
        fun getInstance(context: Context?): AppLovinSdk = synchronized(instances) {
            instances.getOrPut(context!!.applicationContext) { AppLovinSdk() }
        }
    }
}
