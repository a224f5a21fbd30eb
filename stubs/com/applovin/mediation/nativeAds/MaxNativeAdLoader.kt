// Stand-in for the AppLovin ad SDK (ad service, not served): every native ad request fails, as no
// ad service is here.
package com.applovin.mediation.nativeAds

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError

class MaxNativeAdLoader(val adUnitId: String, context: Context) {
    private var listener: MaxNativeAdListener? = null

    fun setNativeAdListener(listener: MaxNativeAdListener) {
        this.listener = listener
    }

    fun loadAd(nativeAdView: MaxNativeAdView) {
        Handler(Looper.getMainLooper()).post {
            listener?.onNativeAdLoadFailed(adUnitId, MaxError.noAdService(adUnitId))
        }
    }

    // No ad is ever handed out here, so there is none to release.
    fun destroy(ad: MaxAd) {
    }

    fun destroy() {
        listener = null
    }
}
