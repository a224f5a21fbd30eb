// Stand-in for the AppLovin ad SDK (ad service, not served): native ad callbacks.
package com.applovin.mediation.nativeAds

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError

abstract class MaxNativeAdListener {
    open fun onNativeAdLoaded(nativeAdView: MaxNativeAdView?, ad: MaxAd) {}

    open fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {}
}
