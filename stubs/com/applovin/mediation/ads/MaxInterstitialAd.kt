// Stand-in for the AppLovin ad SDK (ad service, not served): an interstitial that never becomes
// ready, as no ad service is here.
package com.applovin.mediation.ads

import android.app.Activity

class MaxInterstitialAd(val adUnitId: String, activity: Activity) {
    val isReady: Boolean
        get() = false

    var loadRequests = 0
        private set

    fun loadAd() {
        loadRequests++
    }

    /** Shows nothing while not ready, which is always. */
    fun showAd() {
    }

    /** Holds no ad and no activity, so there is nothing to release. */
    fun destroy() {
    }
}
