// Stand-in for the AppLovin ad SDK (ad service, not served): the banner view. It loads nothing, as
// no ad service is here.
package com.applovin.mediation.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class MaxAdView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var loadRequests = 0
        private set

    fun loadAd() {
        loadRequests++
    }

    fun destroy() {
        removeAllViews()
    }
}
