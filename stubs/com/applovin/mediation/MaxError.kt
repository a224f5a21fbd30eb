// Stand-in for the AppLovin ad SDK (ad service, not served): why an ad did not load.
package com.applovin.mediation

class MaxError(val code: Int, val message: String) {
    companion object {
        const val NO_FILL = 204

        /** There is no ad service here, so every request ends in this error. */
        fun noAdService(adUnitId: String) = MaxError(NO_FILL, "No ad service here for $adUnitId")
    }
}
