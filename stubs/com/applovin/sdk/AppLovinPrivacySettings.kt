// Stand-in for the AppLovin ad SDK (ad service, not served): keeps the privacy choices in the
// app's preferences.
package com.applovin.sdk

import android.content.Context

object AppLovinPrivacySettings {
    private const val FILE = "applovin_privacy_settings"
    private const val CONSENT = "has_user_consent"
    private const val AGE_RESTRICTED = "is_age_restricted_user"

    private fun preferences(context: Context?) =
        context!!.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    @JvmStatic
    fun setHasUserConsent(hasUserConsent: Boolean, context: Context?) =
        preferences(context).edit().putBoolean(CONSENT, hasUserConsent).apply()

    @JvmStatic
    fun hasUserConsent(context: Context?) = preferences(context).getBoolean(CONSENT, false)

    /** True once consent was set, either way. */
    @JvmStatic
    fun isUserConsentSet(context: Context?) = preferences(context).contains(CONSENT)

    @JvmStatic
    fun setIsAgeRestrictedUser(isAgeRestrictedUser: Boolean, context: Context?) =
        preferences(context).edit().putBoolean(AGE_RESTRICTED, isAgeRestrictedUser).apply()

    @JvmStatic
    fun isAgeRestrictedUser(context: Context?) = preferences(context).getBoolean(AGE_RESTRICTED, false)
}
