// Stand-in for the AppLovin ad SDK (ad service, not served): the view a native ad is shown in,
// holding the layout its binder names.
package com.applovin.mediation.nativeAds

import android.content.Context
import android.widget.FrameLayout

class MaxNativeAdView(binder: MaxNativeAdViewBinder, context: Context) : FrameLayout(context) {
    init {
        addView(binder.mainView)
    }
}
