// Stand-in for the AppLovin ad SDK (ad service, not served): the layout a native ad is shown in. No
// ad ever fills here, so the ids of its parts are taken and not kept.
package com.applovin.mediation.nativeAds

import android.view.View

class MaxNativeAdViewBinder private constructor(val mainView: View) {

    class Builder(private val mainView: View) {
        fun setTitleTextViewId(id: Int) = this
        fun setBodyTextViewId(id: Int) = this
        fun setAdvertiserTextViewId(id: Int) = this
        fun setCallToActionButtonId(id: Int) = this
        fun setIconImageViewId(id: Int) = this
        fun setMediaContentViewGroupId(id: Int) = this
        fun build() = MaxNativeAdViewBinder(mainView)
    }
}
