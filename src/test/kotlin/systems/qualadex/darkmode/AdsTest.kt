/*
 * Checks the ad and privacy side of the app through AppLovin's MAX SDK and its privacy settings.
 * It covers the banner and interstitial load requests on the main screen, the consent and
 * child-protection cards and what they store, and the absence of all of these for supporters. It
 * also checks the settings switch that confirms a consent change in a dialog. Each test builds
 * fresh screens and reads the results back from the default shared preferences and
 * AppLovinPrivacySettings.
 */
package systems.qualadex.darkmode

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreference
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.sdk.AppLovinPrivacySettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class AdsTest : AppTest() {

    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as not shown.
     */
    private fun MainActivity.isShown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun theMainScreenAsksForAdsOnceTheSdkIsInitialized() {
        val key = app.getString(R.string.MOPUB_INITIALIZED)
        // With a default of true, this passes only if the key is already stored as false before
        // any activity is built, not merely if it is absent.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(key, true))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        idle()
        // Read now with a default of false, so the flag must be stored as true after the main
        // screen was built and the looper idled.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(key, false))
        // Exactly one banner load request is expected from setup and the idle.
        assertEquals(1, activity.findViewById<MaxAdView>(R.id.moPubBanner).loadRequests)
        assertFalse(activity.isShown(R.id.native_ad_view))

        // The interstitial is reached by reflection on the field named mInterstitialAd, so
        // renaming that field breaks this test at run time, not at compile time.
        val interstitial = MainActivity::class.java.getDeclaredField("mInterstitialAd")
            .apply { isAccessible = true }.get(activity) as MaxInterstitialAd
        // Opening settings is the action that leads to exactly one interstitial load request here.
        activity.findViewById<View>(R.id.item_settings).performClick()
        assertEquals(1, interstitial.loadRequests)
        // After a pause and resume of the same activity, the interstitial must not be ready.
        controller.pause().resume()
        assertFalse(interstitial.isReady)
    }

    @Test
    fun theConsentCardStoresTheAnswer() {
        val activity = mainScreen()
        assertTrue(activity.isShown(R.id.personalizedAds))
        // The close button counts as an answer: consent becomes set but false, the card hides, and
        // a newly built main screen no longer shows it.
        activity.findViewById<View>(R.id.personalizedAds_optin_close).performClick()
        assertFalse(activity.isShown(R.id.personalizedAds))
        assertTrue(AppLovinPrivacySettings.isUserConsentSet(app))
        assertFalse(AppLovinPrivacySettings.hasUserConsent(app))
        assertFalse(mainScreen().isShown(R.id.personalizedAds))

        // The opt-in button on the same card still responds after the card was hidden, and it
        // turns consent to true.
        activity.findViewById<View>(R.id.personalizedAds_optin_button).performClick()
        assertTrue(AppLovinPrivacySettings.hasUserConsent(app))

        activity.findViewById<View>(R.id.personalizedAds_optin_privacy_policy_link).performClick()
        // nextStartedActivity removes the oldest started intent from the queue, so each click is
        // checked against its own intent.
        val page = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("https://darkmode.qualadex.systems/privacy_policy", page.dataString)
    }

    @Test
    fun theChildProtectionCardStoresTheAgeAndTheRestriction() {
        val activity = mainScreen()
        assertTrue(activity.isShown(R.id.childprotection))
        // The child button stores MainActivity.CHILD under USER_IS_CHILD_KEY and marks the user as
        // age restricted; the default of -1 makes the check fail if nothing was stored.
        activity.findViewById<View>(R.id.childProtection_button_child).performClick()
        assertFalse(activity.isShown(R.id.childprotection))
        val preferences = PreferenceManager.getDefaultSharedPreferences(app)
        assertEquals(MainActivity.CHILD, preferences.getInt(app.getString(R.string.USER_IS_CHILD_KEY), -1))
        assertTrue(AppLovinPrivacySettings.isAgeRestrictedUser(app))
        assertFalse(mainScreen().isShown(R.id.childprotection))

        // Choosing adult afterwards overwrites the stored value and lifts the age restriction.
        activity.findViewById<View>(R.id.childProtection_button_adult).performClick()
        assertEquals(MainActivity.ADULT, preferences.getInt(app.getString(R.string.USER_IS_CHILD_KEY), -1))
        assertFalse(AppLovinPrivacySettings.isAgeRestrictedUser(app))
    }

    @Test
    fun supportersSeeNoAdsNorPrivacyCards() {
        // The purchase is recorded before the main screen is built, and the extra idle runs queued
        // work before any visibility is read.
        becomeSupporter()
        val activity = mainScreen()
        idle()
        // All four views must be hidden, including the item that offers the supporter pack, and
        // the consent switch in settings must be hidden as well.
        for (id in listOf(R.id.personalizedAds, R.id.childprotection, R.id.native_ad_view, R.id.item_buy_supporter_pack)) {
            assertFalse(activity.isShown(id))
        }
        assertFalse(personalizedAdsSwitch().isVisible)
    }

    /**
     * Each call builds a new SettingsActivity, so the switch that is returned belongs to a fresh
     * screen.
     */
    private fun personalizedAdsSwitch() = settingsScreen().preference<SwitchPreference>(R.string.PERSONALIZED_ADS_KEY)

    /**
     * Clicks a button of the newest dialog, which must be an AlertDialog or the cast throws, then
     * idles so the click's handlers run.
     */
    private fun answer(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        idle()
    }

    @Test
    fun thePersonalizedAdsSwitchAsksBeforeItChangesTheConsent() {
        val switch = personalizedAdsSwitch()
        assertTrue(switch.isVisible)
        assertFalse(switch.isChecked)

        // A click only opens the dialog; consent and the checked state change only after the
        // positive answer.
        switch.performClick()
        answer(DialogInterface.BUTTON_POSITIVE)
        assertTrue(AppLovinPrivacySettings.hasUserConsent(app))
        assertTrue(switch.isChecked)

        // A negative answer leaves both the consent and the switch as they were; the next positive
        // answer withdraws the consent.
        switch.performClick()
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(switch.isChecked)
        switch.performClick()
        answer(DialogInterface.BUTTON_POSITIVE)
        assertFalse(AppLovinPrivacySettings.hasUserConsent(app))
        assertFalse(switch.isChecked)
    }
}
