// Stand-in for the AppLovin ad SDK (ad service, not served): the configuration it calls back with.
package com.applovin.sdk

class AppLovinSdkConfiguration(val consentDialogState: ConsentDialogState) {
    enum class ConsentDialogState { UNKNOWN, APPLIES, DOES_NOT_APPLY }
}
