// Stand-in for the AppLovin ad SDK (ad service, not served): a loaded ad. None is ever loaded here.
package com.applovin.mediation

interface MaxAd
