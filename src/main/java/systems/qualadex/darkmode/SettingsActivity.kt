/*
 * Hosts the settings screen: the activity sets up the toolbar with an up button and puts a
 * preference fragment into R.id.settings. The fragment listens to the default SharedPreferences to
 * enable or cancel the dark-mode notification, and greys out the color and notification options
 * for non-premium users. It also drives a personalized-ads switch. That switch never keeps its own
 * state: updateConsentPreference copies the AppLovin consent flag into it, and every dialog button
 * and dismissal calls it again.
 */
package systems.qualadex.darkmode

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle

import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreference

import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class SettingsActivity : AppThemeActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    withTransparentBackground(true)
    super.onCreate(savedInstanceState)

    setContentView(R.layout.settings_activity)
    val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
    setSupportActionBar(toolbar)
    supportFragmentManager
        .beginTransaction()
        .replace(
            R.id.settings,
            SettingsFragment()
        )
        .commit()
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
  }

  class SettingsFragment : PreferenceFragmentCompat() {
    /**
     * Kept in a field rather than passed inline because SharedPreferences holds its listeners only
     * weakly, and a lambda with no other reference could be collected.
     */
    private lateinit var preferenceChangeListener: SharedPreferences.OnSharedPreferenceChangeListener
    var premium: Boolean = false

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
      // Without a context this returns before any listener is registered or any XML is inflated,
      // and premium stays false.
      val context: Context = this.context ?: return

      // For the notification toggle, the stored boolean (false if missing) picks between enable
      // and cancel. Any change to the high-priority key calls enable, whatever the toggle holds.
      preferenceChangeListener = SharedPreferences.OnSharedPreferenceChangeListener { preferences, key ->
        if (key == context.getString(R.string.NOTIFICATION_ENABLED_KEY)) {
          if (preferences.getBoolean(key, false)) {
            DarkModeNotification.enable(context)
          } else {
            DarkModeNotification.cancel(context)
          }
        } else if (key == context.getString(R.string.HIGH_PRIORITY_NOTIFICATION_KEY))
          DarkModeNotification.enable(context)
      }

      val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
      sharedPreferences.registerOnSharedPreferenceChangeListener(preferenceChangeListener)

      // Must be set before initPersonalizedAdsPreference, because updateConsentPreference reads
      // it.
      premium = AppConfig.isPremium(context)
      setPreferencesFromResource(R.xml.root_preferences, rootKey)


      // The safe calls skip these steps if the XML has no preference with this key.
      val pref = preferenceScreen.findPreference<Preference>(getString(R.string.CHANGE_COLOR_KEY))
      if (premium) {
        pref?.isEnabled = true
        pref?.summary = null
      } else {
        pref?.isEnabled = false
        pref?.summary = getString(R.string.buy_premium_to_unlock_this_option)
      }

      val notificationPref =
          preferenceScreen.findPreference<Preference>(getString(R.string.NOTIFICATION_ENABLED_KEY))
      if (premium) {
        notificationPref?.isEnabled = true
        notificationPref?.summary = null
      } else {
        notificationPref?.isEnabled = false
        notificationPref?.summary = getString(R.string.buy_premium_to_unlock_this_option)
      }

      val personalizedAdsPref =
          preferenceScreen.findPreference<SwitchPreference>(getString(R.string.PERSONALIZED_ADS_KEY))
      if (personalizedAdsPref != null)
        initPersonalizedAdsPreference(personalizedAdsPref)
    }

    /**
     * Re-reads the SDK state each time the screen comes back, so the switch's visibility and
     * checked state stay current.
     */
    override fun onResume() {
      super.onResume()

      val personalizedAdsPref =
          preferenceScreen.findPreference<SwitchPreference>(getString(R.string.PERSONALIZED_ADS_KEY))
      if (personalizedAdsPref != null) updateConsentPreference(personalizedAdsPref)
    }

    private fun initPersonalizedAdsPreference(consentPreference: SwitchPreference) {
      updateConsentPreference(consentPreference)

      // The framework calls this before it applies the toggle, so isChecked still holds the old
      // state. True means the user is switching personalized ads off.
      consentPreference.onPreferenceChangeListener =
          Preference.OnPreferenceChangeListener { _, _ ->
            if (consentPreference.isChecked) {
              context?.let {
                // Opt-out path: only Yes withdraws consent. No and dismissal just copy the
                // unchanged consent back into the switch.
                MaterialAlertDialogBuilder(it)
                    .setTitle(getString(R.string.show_less_relevant_ads))
                    .setMessage(getString(R.string.show_less_relevant_ads_confirmation_question))
                    .setNegativeButton(
                        resources.getString(android.R.string.no),
                        { _, _ -> updateConsentPreference(consentPreference) })
                    .setPositiveButton(
                        resources.getString(android.R.string.yes),
                        { _, _ ->
                          AppLovinPrivacySettings.setHasUserConsent(false, context)
                          updateConsentPreference(consentPreference)
                        })
                    .setOnDismissListener { updateConsentPreference(consentPreference) }
                    .show()
              }
            } else {
              // Opt-in path, traced: show() returns at once, so consent is set to false and synced
              // before any button is pressed. Returning true then checks the switch. Accept sets
              // consent to true and syncs again. The dismiss listener also fires after any button,
              // so leaving through back or the privacy-policy button unchecks the switch again.
              val context = context
              if (context != null) {
                MaterialAlertDialogBuilder(context)
                    .setTitle(getString(R.string.personalizedAds_optin_title))
                    .setMessage(getString(R.string.personalizedAds_optin_description))
                    .setNeutralButton(
                        resources.getString(R.string.privacy_policy),
                        { _, _ ->
                          startActivity(
                              Intent(
                                  Intent.ACTION_VIEW,
                                  Uri.parse("https://privacy.example/privacy_policy")))
                        })
                    .setPositiveButton(
                        resources.getString(R.string.accept),
                        { _, _ ->
                          AppLovinPrivacySettings.setHasUserConsent(true, context)
                          updateConsentPreference(consentPreference)
                        })
                    .setOnDismissListener { updateConsentPreference(consentPreference) }
                    .show()
                // Consent stays withdrawn until the user accepts in the dialog
                AppLovinPrivacySettings.setHasUserConsent(false, context)
                updateConsentPreference(consentPreference)
              }
            }
            // Returning true lets the framework store the new checked state until a dialog
            // callback overwrites it from the SDK.
            true
          }
    }

    /**
     * The switch is shown only when premium is false and the consent dialog state is not
     * DOES_NOT_APPLY. For example, with premium true it is hidden whatever the state. When shown,
     * its checked state mirrors hasUserConsent.
     */
    private fun updateConsentPreference(consentPreference: SwitchPreference) {
      val dialogRequired =
          (AppLovinSdk.getInstance(context).configuration.consentDialogState !=
              AppLovinSdkConfiguration.ConsentDialogState.DOES_NOT_APPLY)
      if (!premium && dialogRequired) {
        consentPreference.isVisible = true
        consentPreference.isChecked = AppLovinPrivacySettings.hasUserConsent(context)
      } else {
        consentPreference.isVisible = false
      }
    }
  }
}
