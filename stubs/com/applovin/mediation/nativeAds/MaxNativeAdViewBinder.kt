// Stand-in for the AppLovin ad SDK (ad service, not served): which views of a native ad layout show
// which part of the ad.
package com.applovin.mediation.nativeAds

import android.view.View

class MaxNativeAdViewBinder private constructor(val mainView: View, val viewIds: Map<String, Int>) {

    class Builder(private val mainView: View) {
        private val viewIds = mutableMapOf<String, Int>()

        fun setTitleTextViewId(id: Int) = apply { viewIds["title"] = id }
        fun setBodyTextViewId(id: Int) = apply { viewIds["body"] = id }
        fun setAdvertiserTextViewId(id: Int) = apply { viewIds["advertiser"] = id }
        fun setCallToActionButtonId(id: Int) = apply { viewIds["call_to_action"] = id }
        fun setIconImageViewId(id: Int) = apply { viewIds["icon"] = id }
        fun setMediaContentViewGroupId(id: Int) = apply { viewIds["media"] = id }
        fun build() = MaxNativeAdViewBinder(mainView, viewIds.toMap())
    }
}
