/*
 * Runs the app's main screen, where the user picks day, night or auto UI mode with three buttons;
 * MainViewModel applies the choice and returns a ChangeStatus, which this activity turns into a
 * status card or a jump to the system display settings. onCreate reads the premium flag from the
 * default shared preferences, hides or starts the ad surfaces to match, sizes the app bar once
 * layout heights are known and wires each info card. onStart installs the view-model observers and
 * the mode click listener, and onStop detaches that listener again. Navigation cards call
 * prepareInterstitial, which arms an interstitial that onResume may show on return, at most once
 * per 30 seconds. onDestroy releases every ad object.
 */
package systems.qualadex.darkmode

import android.app.Activity
import android.app.TimePickerDialog
import android.app.UiModeManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import android.view.WindowManager
import android.widget.ImageView
import androidx.activity.viewModels
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinPrivacySettings.isUserConsentSet
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import kotlinx.android.synthetic.main.activity_main.*
import kotlin.math.roundToInt
import systems.qualadex.darkmode.AppConfig.isPremium
import systems.qualadex.darkmode.NightModeManager.ChangeStatus
import systems.qualadex.darkmode.appList.SupportedAppsActivity

class MainActivity : AppThemeActivity() {

    companion object {
        /**
         * CHILD and ADULT are the two answers stored under USER_IS_CHILD_KEY by the age prompt.
         * UNKNOWN is the default used when reading that key, so any stored value other than CHILD
         * or ADULT keeps the prompt visible.
         */
        const val CHILD = 0
        const val ADULT = 16
        const val UNKNOWN = -1
        private const val BANNER_AD_ID = "YOUR_BANNER_AD_UNIT_ID"
        /**
         * Ad unit identifiers handed to MaxInterstitialAd and MaxNativeAdLoader when they are
         * created.
         */
        private const val INTERSTITIAL_AD_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID"
        private const val NATIVE_AD_ID = "YOUR_NATIVE_AD_UNIT_ID"
    }

    /**
     * Obtained through viewModels(), so it is scoped to this activity and outlives configuration
     * changes. It carries the mode, the status message and the timed-switch state.
     */
    private val mMainViewModel: MainViewModel by viewModels()
    private lateinit var uiModeManager: UiModeManager
    private lateinit var mInterstitialAd: MaxInterstitialAd
    /**
     * Wall-clock time in milliseconds of the last interstitial shown. Because it starts at 0, the
     * first eligible onResume always passes the 30-second check.
     */
    private var interstitialInitialisationTime: Long = 0
    /**
     * prepareInterstitial sets this when the user leaves for another screen, and every onResume
     * clears it. An interstitial can therefore only appear on the first return after such a
     * navigation.
     */
    private var readyToShowInterstitial = false
    /**
     * The native ad currently on screen, kept so it can be destroyed when a newer ad replaces it
     * or when the activity is destroyed.
     */
    private var nativeAd: MaxAd? = null
    private var nativeAdLoader: MaxNativeAdLoader? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mMainViewModel.setFirstOpen(false)
        // Let the window draw the system bar backgrounds itself
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        // Make the status bar transparent
        window.statusBarColor = Color.TRANSPARENT
        // The navigation bar takes the primary color while the status bar stays transparent, so
        // the app bar shows through behind it.
        window.navigationBarColor = ContextCompat.getColor(this, R.color.primaryColor)
        // The content view must be set before any of the synthetic view references below are read.
        setContentView(R.layout.activity_main)

        // Lay out the content behind the status bar
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE

        val settings = PreferenceManager.getDefaultSharedPreferences(this)
        // The premium state is read once here, and the later checks in this activity use this
        // snapshot. The exception is onResume, which asks isPremium(this) instead.
        premium = settings.getBoolean(getString(R.string.SUPPORTER_PACK_KEY), false)
        uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        // The interstitial object is created for every user, premium included. Only loading
        // (prepareInterstitial) and showing (onResume) are gated on premium.
        mInterstitialAd = MaxInterstitialAd(INTERSTITIAL_AD_ID, this)

        // Native Ad
        if (premium) {
            findViewById<View>(R.id.native_ad_view).visibility = View.GONE
            findViewById<View>(R.id.item_buy_supporter_pack).visibility = View.GONE
        } else {
            findViewById<View>(R.id.item_buy_supporter_pack).visibility = View.VISIBLE
            // The native container stays hidden until onNativeAdLoaded makes it visible. Ads are
            // requested only when the view model reports a true initialization result; a false
            // result leaves the ad areas empty.
            mMainViewModel.moPubInitialized.observe(this) { result ->
                findViewById<View>(R.id.native_ad_view).visibility = View.GONE
                if (result) {
                    loadNativeAd()
                    // Banner
                    moPubBanner.loadAd()
                }
            }
        }

        // Adjust size for different screen sizes
        class AdjustAppBarHeightListener : OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Layout passes can run before the children have been measured. This guard waits
                // until both the radio group and the app bar report a nonzero height.
                if (radio_group_container.height != 0 && appBarLayout.height != 0) {
                    val appBarLayoutParams: CoordinatorLayout.LayoutParams =
                        appBarLayout.layoutParams as CoordinatorLayout.LayoutParams
                    // The app bar aims for 70% of the coordinator height but never shrinks below
                    // the radio group. For example, a 1000 px coordinator gives 700 px, but a
                    // radio group 800 px tall raises the app bar to 800.
                    val height70pc =
                        (main_coordinator_layout.height * 0.7).roundToInt()
                    val densityDpi = resources.displayMetrics.densityDpi
                    // 64 dp: 480 dpi gives 192 pixels, 240 dpi gives 96.
                    val densityFactor = densityDpi.toFloat() / DisplayMetrics.DENSITY_MEDIUM
                    val padding = (64 * densityFactor).roundToInt()
                    // The collapsed toolbar keeps the whole radio group visible plus the 64 dp
                    // padding. For example, a 600 px group at 480 dpi gives a minimum height of
                    // 792 px.
                    collapsingToolbarLayout.minimumHeight = radio_group_container.height + padding
                    if (height70pc <= radio_group_container.height) {
                        appBarLayoutParams.height = radio_group_container.height
                    } else {
                        appBarLayoutParams.height = height70pc
                    }
                    // Each listener instance removes itself from both observers once sizing has
                    // run, so it applies the sizing at most once instead of on every later layout
                    // pass.
                    radio_group_container.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    main_coordinator_layout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            }
        }
        // One listener is registered on each view's observer, so sizing happens on the first pass
        // from either view in which both heights are known.
        radio_group_container.viewTreeObserver.addOnGlobalLayoutListener(
            AdjustAppBarHeightListener()
        )
        main_coordinator_layout.viewTreeObserver.addOnGlobalLayoutListener(
            AdjustAppBarHeightListener()
        )

        // Initialize elements
        initCarModeMessage()
        initErrorMessage()
        initSuccessMessage()
        initGalaxyIssueMessage()
        initBuySupporterPack()
        initPersonalizedAds()
        initChildProtection()
        initSupportedApps()
        initTimeSwitch()
        initCheckCompatibility()
        initSettings()

        // Offer sharing until the phone is known to be supported, then either sharing or rating
        if (!settings.getBoolean(getString(R.string.PHONE_SUPPORTED_KEY), false)) {
            initShareView()
        } else if (Math.random() > 0.5) {
            initShareView()
        } else {
            initRateView()
        }

        // Clicking the content or the app bar outside a card sets the message to NONE, and the
        // onStart observer then hides every message card.
        val dismissMessage = View.OnClickListener {
            mMainViewModel.setShowStatusMessage(MainViewModel.StatusMessage.NONE)
        }
        // Hide Messages on outside click
        activity_main_content.setOnClickListener(dismissMessage)
        appBarLayout.setOnClickListener(dismissMessage)
    }

    private fun loadNativeAd() {
        // Inflate a custom view for the MaxNativeAdView
        val adView = layoutInflater.inflate(
            R.layout.native_ad_layout,
            native_ad_view,
            false
        )
        // The layout is inflated without being attached (false). The binder maps its child ids to
        // the ad's title, body, advertiser, call-to-action, icon and media fields, and the
        // finished view is added to native_ad_view only when an ad arrives.
        val binder = MaxNativeAdViewBinder.Builder(adView)
            .setTitleTextViewId(R.id.native_title)
            .setBodyTextViewId(R.id.native_text)
            .setAdvertiserTextViewId(R.id.native_advertiser_text)
            .setCallToActionButtonId(R.id.native_cta)
            .setIconImageViewId(R.id.native_icon_image)
            .setMediaContentViewGroupId(R.id.native_main_content)
            .build()

        val maxNativeAdView = MaxNativeAdView(binder, this)

        // Load ads using MaxNativeAdLoader.
        val nativeAdLoader = MaxNativeAdLoader(NATIVE_AD_ID, this)
        // The loader is kept in a field so onDestroy can destroy it together with the last ad it
        // delivered.
        this.nativeAdLoader = nativeAdLoader
        nativeAdLoader.setNativeAdListener(object : MaxNativeAdListener() {
            override fun onNativeAdLoaded(
                nativeAdView: MaxNativeAdView?,
                ad: MaxAd
            ) {
                // Any earlier ad is destroyed before the new one replaces it, so a refreshed ad
                // does not keep the old one alive.
                nativeAd?.let { nativeAdLoader.destroy(it) }
                nativeAd = ad
                // The container is cleared first, so it only ever holds one ad view.
                native_ad_view.removeAllViews()
                native_ad_view.addView(nativeAdView)
                native_ad_view.visibility = View.VISIBLE
            }

            override fun onNativeAdLoadFailed(
                adUnitId: String,
                error: MaxError
            ) {
                Log.e(
                    "Native Ad",
                    "ErrorCode: " + error.code + " - " + error.message
                )
                // A failed load hides the container. No retry is scheduled here.
                native_ad_view.visibility = View.GONE
            }
        })
        // Load the native ad into the view.
        nativeAdLoader.loadAd(maxNativeAdView)
    }

    /**
     * The observers and the click listener are set up on every start, and onStop removes the click
     * listener. The mode buttons therefore respond only while the activity is started.
     */
    override fun onStart() {
        super.onStart()
        // Messages and device supported
        mMainViewModel.getShowStatusMessage().observe(this) { newState: MainViewModel.StatusMessage ->
            when (newState) {
                MainViewModel.StatusMessage.SUCCESS -> {
                    item_message_error.visibility = View.GONE
                    item_message_success.visibility = View.VISIBLE
                    message_space.visibility = View.VISIBLE
                    // The success title follows the system's current night mode, not the mode that
                    // was requested. With MODE_NIGHT_CUSTOM the existing title is kept, which at
                    // first is the night-mode text set in initSuccessMessage.
                    when (uiModeManager.nightMode) {
                        UiModeManager.MODE_NIGHT_NO ->
                            success_title.text = getString(R.string.you_switched_to_day_mode)
                        UiModeManager.MODE_NIGHT_YES ->
                            success_title.text = getString(R.string.you_switched_to_night_mode)
                        UiModeManager.MODE_NIGHT_AUTO ->
                            success_title.text = getString(R.string.you_switched_to_auto_mode)
                        UiModeManager.MODE_NIGHT_CUSTOM -> {}
                    }
                }
                MainViewModel.StatusMessage.ERROR -> {
                    item_message_success.visibility = View.GONE
                    item_message_error.visibility = View.VISIBLE
                    message_space.visibility = View.VISIBLE
                }
                // NONE also hides the Galaxy and car-mode cards, which the SUCCESS and ERROR
                // branches leave as they are.
                MainViewModel.StatusMessage.NONE -> {
                    galaxy_issue.visibility = View.GONE
                    message_car_mode_not_active.visibility = View.GONE
                    item_message_error.visibility = View.GONE
                    item_message_success.visibility = View.GONE
                    message_space.visibility = View.GONE
                }
                else -> {}
            }
        }

        // UI mode
        mMainViewModel.getUiMode(this).observe(this) { mode: Mode? ->
            when (mode) {
                // The activated state highlights exactly one of the three buttons to match the
                // current mode. A null or any other mode leaves all three unchanged.
                Mode.DAY_MODE -> {
                    radio_group_container.findViewById<MaterialButton>(R.id.radioDay).isActivated =
                        true
                    radio_group_container.findViewById<MaterialButton>(R.id.radioNight).isActivated =
                        false
                    radio_group_container.findViewById<MaterialButton>(R.id.radioAuto).isActivated =
                        false
                }
                Mode.NIGHT_MODE -> {
                    radio_group_container.findViewById<MaterialButton>(R.id.radioDay).isActivated =
                        false
                    radio_group_container.findViewById<MaterialButton>(R.id.radioNight).isActivated =
                        true
                    radio_group_container.findViewById<MaterialButton>(R.id.radioAuto).isActivated =
                        false
                }
                Mode.AUTO_MODE -> {
                    radio_group_container.findViewById<MaterialButton>(R.id.radioDay).isActivated =
                        false
                    radio_group_container.findViewById<MaterialButton>(R.id.radioNight).isActivated =
                        false
                    radio_group_container.findViewById<MaterialButton>(R.id.radioAuto).isActivated =
                        true
                }
                else -> {}
            }
        }

        // MODE CHANGED
        val modeChanged = View.OnClickListener { v: View ->
            if (v === radio_group_container.findViewById<MaterialButton>(R.id.radioDay)) {
                // The clicked button is highlighted immediately, before setUiMode reports whether
                // the change took effect.
                radio_group_container.findViewById<MaterialButton>(R.id.radioDay).isActivated =
                    true
                radio_group_container.findViewById<MaterialButton>(R.id.radioNight).isActivated =
                    false
                radio_group_container.findViewById<MaterialButton>(R.id.radioAuto).isActivated =
                    false
            } else if (v === radio_group_container.findViewById<MaterialButton>(R.id.radioNight)) {
                radio_group_container.findViewById<MaterialButton>(R.id.radioDay).isActivated =
                    false
                radio_group_container.findViewById<MaterialButton>(R.id.radioNight).isActivated =
                    true
                radio_group_container.findViewById<MaterialButton>(R.id.radioAuto).isActivated =
                    false
            } else if (v === radio_group_container.findViewById<MaterialButton>(R.id.radioAuto)) {
                radio_group_container.findViewById<MaterialButton>(R.id.radioDay).isActivated =
                    false
                radio_group_container.findViewById<MaterialButton>(R.id.radioNight).isActivated =
                    false
                radio_group_container.findViewById<MaterialButton>(R.id.radioAuto).isActivated =
                    true
            } else if (v === radio_group_container.findViewById<ConstraintLayout>(R.id.radioTimed)) {
                radio_group_container.findViewById<ConstraintLayout>(R.id.radioTimed).isActivated = true
            }
            // Only the three mode buttons produce a real status. Any other view yields NOTHING,
            // which means no message and no redirect.
            val status: ChangeStatus = when (v.id) {
                R.id.radioDay -> mMainViewModel.setUiMode(this, Mode.DAY_MODE)
                R.id.radioNight -> mMainViewModel.setUiMode(this, Mode.NIGHT_MODE)
                R.id.radioAuto -> mMainViewModel.setUiMode(this, Mode.AUTO_MODE)
                else -> ChangeStatus.NOTHING
            }

            when (status) {
                // A successful change stores PHONE_SUPPORTED_KEY, which makes onCreate choose
                // between the share and rate cards on later launches.
                ChangeStatus.SUCCESS -> {
                    mMainViewModel.setShowStatusMessage(MainViewModel.StatusMessage.SUCCESS)
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(
                        getString(R.string.PHONE_SUPPORTED_KEY), true
                    ).apply()
                }
                // Failure handling depends on the API level. Below Q the user gets both the
                // settings redirect and the error card. On Q (29) only the error card appears, and
                // clicking it leads to RedirectToSettingsActivity. On R and later the user gets
                // only the redirect.
                ChangeStatus.FAIL ->
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        redirectToSettings(this)
                        mMainViewModel.setShowStatusMessage(MainViewModel.StatusMessage.ERROR)
                    } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                        mMainViewModel.setShowStatusMessage(MainViewModel.StatusMessage.ERROR)
                    } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
                        redirectToSettings(this)
                    } else {
                        redirectToSettings(this)
                    }
                ChangeStatus.NOTHING -> {}
            }
        }
        radio_group_container.findViewById<MaterialButton>(R.id.radioDay)
            .setOnClickListener(modeChanged)
        radio_group_container.findViewById<MaterialButton>(R.id.radioNight)
            .setOnClickListener(modeChanged)
        radio_group_container.findViewById<MaterialButton>(R.id.radioAuto)
            .setOnClickListener(modeChanged)
    }

    /**
     * Tries the dark theme settings screen first. If starting it throws, the method falls back to
     * the display settings with fragment-argument extras that name the dark_ui_mode entry. If that
     * also throws, it shows the error card instead.
     */
    private fun redirectToSettings(activity: Activity) {
        try {
            activity.startActivity(Intent(Settings.ACTION_DARK_THEME_SETTINGS))
        } catch (e: Exception) {
            try {
                val extras = Bundle()
                extras.putString(
                    ":settings:fragment_args_key",
                    "dark_ui_mode"
                )
                val darkThemeIntent = Intent(Settings.ACTION_DISPLAY_SETTINGS)
                darkThemeIntent.putExtra(
                    ":settings:show_fragment_args",
                    extras
                )
                activity.startActivity(darkThemeIntent)
            } catch (e2: Exception) {
                mMainViewModel.setShowStatusMessage(MainViewModel.StatusMessage.ERROR)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The interstitial is shown at most once per 30 seconds. For example, if the last one was
        // shown at 100000 ms, a return at 120000 ms fails the check, because 130000 is not less
        // than 120000. Showing also requires a loaded ad, a prior prepareInterstitial and a
        // non-premium user.
        if (interstitialInitialisationTime + 30 * 1000 < System.currentTimeMillis()) {
            if (mInterstitialAd.isReady && readyToShowInterstitial && !isPremium(this)) {
                mInterstitialAd.showAd()
                interstitialInitialisationTime = System.currentTimeMillis()
            }
        }
        // The flag is cleared whether or not an ad was shown, so a skipped chance is not carried
        // over to a later resume.
        readyToShowInterstitial = false
    }

    override fun onStop() {
        super.onStop()
        // This pairs with onStart: while stopped, the mode buttons ignore clicks, and the next
        // onStart attaches the listener again.
        radio_group_container.findViewById<MaterialButton>(R.id.radioDay)
            .setOnClickListener(null)
        radio_group_container.findViewById<MaterialButton>(R.id.radioNight)
            .setOnClickListener(null)
        radio_group_container.findViewById<MaterialButton>(R.id.radioAuto)
            .setOnClickListener(null)
    }

    /**
     * The car-mode card starts hidden and gets its texts here. A click opens the car-mode FAQ page
     * through ACTION_VIEW and arms an interstitial.
     */
    private fun initCarModeMessage() {
        car_mode_title.text = getString(R.string.car_mode_activated)
        car_mode_text.text = getString(R.string.click_here_for_more_information)
        car_mode_text.visibility = View.VISIBLE
        message_car_mode_not_active.visibility = View.GONE
        message_car_mode_not_active.setOnClickListener {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://darkmode.qualadex.systems/en-US/faq.html?q=car-mode")
                )
            )
            prepareInterstitial()
        }
    }

    private fun initErrorMessage() {
        message_error_title.text = getString(R.string.changing_the_mode_failed)
        message_error_text.text = getString(R.string.click_here_for_more_information)
        message_error_text.visibility = View.VISIBLE
        item_message_error.setOnClickListener {
            // On API 29 the error card leads to RedirectToSettingsActivity, matching the failure
            // branch that shows only the error there. Other levels go to ErrorActivity.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                startActivity(
                    Intent(
                        this,
                        RedirectToSettingsActivity::class.java
                    )
                )
            } else {
                startActivity(
                    Intent(
                        this,
                        ErrorActivity::class.java
                    )
                )
            }
        }
    }

    /**
     * The title starts as the night-mode text. The SUCCESS branch in onStart rewrites it to match
     * the current mode.
     */
    private fun initSuccessMessage() {
        success_title.text = getString(R.string.you_switched_to_night_mode)
        success_text.text = getString(R.string.click_here_for_more_information)
        success_text.visibility = View.VISIBLE
        // Success and error cards share ErrorActivity as their help screen, except on API 29,
        // where the error card opens RedirectToSettingsActivity instead.
        item_message_success.setOnClickListener {
            startActivity(
                Intent(
                    this,
                    ErrorActivity::class.java
                )
            )
            prepareInterstitial()
        }
    }

    private fun initGalaxyIssueMessage() {
        // The Galaxy card starts hidden. A click opens the related FAQ page through ACTION_VIEW.
        galaxy_issue.visibility = View.GONE
        galaxy_title.text = getString(R.string.galaxy_auto_switch_title)
        galaxy_text.text = getString(R.string.click_here_to_resolve_this_issue)
        galaxy_text.visibility = View.VISIBLE
        galaxy_issue.setOnClickListener {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://darkmode.qualadex.systems/en-US/faq.html?q=galaxy-dark-again")
                )
            )
        }
    }

    /**
     * Premium users never see this card, because onCreate hides it for them. A click opens
     * PurchaseActivity and arms an interstitial.
     */
    private fun initBuySupporterPack() {
        item_buy_supporter_pack.findViewById<MaterialTextView>(R.id.title)
            .text = getString(R.string.get_premium)
        item_buy_supporter_pack.findViewById<ImageView>(R.id.image)
            .setImageResource(R.drawable.ic_star_border_24dp)
        item_buy_supporter_pack.setOnClickListener {
            startActivity(
                Intent(
                    this,
                    PurchaseActivity::class.java
                )
            )
            prepareInterstitial()
        }
    }

    /**
     * Consent counts as required when the SDK reports that the dialog applies, or when it cannot
     * tell (UNKNOWN). Any other dialog state returns false.
     */
    private fun consentRequired(configuration: AppLovinSdkConfiguration): Boolean {
        val consentDialogState = configuration.consentDialogState
        return (consentDialogState == AppLovinSdkConfiguration.ConsentDialogState.APPLIES
                || consentDialogState == AppLovinSdkConfiguration.ConsentDialogState.UNKNOWN)
    }

    private fun initPersonalizedAds() {
        val sdk = AppLovinSdk.getInstance(this)
        // The consent banner appears only when consent is required, no answer has been stored yet,
        // and the user is not premium. Closing it stores no consent and the opt-in button stores
        // consent; both hide the banner.
        val consentRequired = consentRequired(sdk.configuration) && !isUserConsentSet(this)
        personalizedAds.visibility =
            if (consentRequired && !premium) View.VISIBLE else View.GONE
        // The privacy-policy label is underlined by adding UNDERLINE_TEXT_FLAG to its existing
        // paint flags, keeping any flags it already had.
        personalizedAds_optin_privacy_policy_link.paintFlags =
            personalizedAds_optin_privacy_policy_link.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        personalizedAds_optin_close.setOnClickListener {
            AppLovinPrivacySettings.setHasUserConsent(false, this)
            personalizedAds.visibility = View.GONE
        }
        personalizedAds_optin_button.setOnClickListener {
            AppLovinPrivacySettings.setHasUserConsent(true, this)
            personalizedAds.visibility = View.GONE
        }
        personalizedAds_optin_privacy_policy_link.setOnClickListener {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://darkmode.qualadex.systems/privacy_policy")
                )
            )
        }
    }

    private fun initChildProtection() {
        val settings = PreferenceManager.getDefaultSharedPreferences(this)
        val userIsChild = settings.getInt(getString(R.string.USER_IS_CHILD_KEY), UNKNOWN)
        childprotection.visibility =
            if (userIsChild != CHILD && userIsChild != ADULT && !premium) View.VISIBLE else View.GONE
        childProtection_button_adult.setOnClickListener {
            settings.edit().putInt(getString(R.string.USER_IS_CHILD_KEY), ADULT).apply()
            AppLovinPrivacySettings.setIsAgeRestrictedUser(false, this)
            childprotection.visibility = View.GONE
        }
        childProtection_button_child.setOnClickListener {
            settings.edit().putInt(getString(R.string.USER_IS_CHILD_KEY), CHILD).apply()
            AppLovinPrivacySettings.setIsAgeRestrictedUser(true, this)
            childprotection.visibility = View.GONE
        }
    }

    private fun initShareView() {
        item_share_with_friends.visibility = View.VISIBLE
        item_share_with_friends.findViewById<MaterialTextView>(R.id.title)
            .text = getString(R.string.share_with_friends)
        item_share_with_friends.findViewById<ImageView>(R.id.image)
            .setImageResource(R.drawable.ic_share_24dp)
        // The share card sends a plain-text subject and message through the system chooser, so the
        // user picks the app to share with.
        item_share_with_friends.setOnClickListener {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_SUBJECT, "Dark Mode")
            intent.putExtra(
                Intent.EXTRA_TEXT,
                "Activate the Android Dark Mode. Darken most Google apps, Instagram and more.\n" + "https://play.google.com/store/apps/details?id=systems.qualadex.darkmode"
            )
            startActivity(Intent.createChooser(intent, "Share via"))
        }
    }

    private fun initRateView() {
        item_rate_app.visibility = View.VISIBLE
        item_rate_app.findViewById<MaterialTextView>(R.id.title)
            .text = getString(R.string.rate_app)
        item_rate_app.findViewById<ImageView>(R.id.image)
            .setImageResource(R.drawable.ic_rate_24dp)
        // The store app is tried first through a market: URI. If no activity handles that URI, the
        // web store page for the same package opens instead.
        item_rate_app.setOnClickListener {
            val uri =
                Uri.parse("market://details?id=$packageName")
            val goToMarket = Intent(Intent.ACTION_VIEW, uri)
            // NO_HISTORY keeps the store screen out of this app's back stack. NEW_DOCUMENT
            // together with MULTIPLE_TASK opens it as a separate task.
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
            try {
                startActivity(goToMarket)
            } catch (e: ActivityNotFoundException) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=$packageName")
                    )
                )
            }
        }
    }

    /**
     * The supported-apps card starts hidden. A click opens SupportedAppsActivity and arms an
     * interstitial.
     */
    private fun initSupportedApps() {
        show_supported_apps.visibility = View.GONE
        show_supported_apps.findViewById<MaterialTextView>(R.id.title)
            .text = getString(R.string.show_supported_apps)
        show_supported_apps.findViewById<ImageView>(R.id.image)
            .setImageResource(R.drawable.ic_android_24dp)
        show_supported_apps.setOnClickListener {
            startActivity(
                Intent(
                    this,
                    SupportedAppsActivity::class.java
                )
            )
            prepareInterstitial()
        }
    }

    private fun initTimeSwitch() {
        // The time-switch card is hidden on Q and later, but its listeners are still wired below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            activate_time_switch_card.visibility = View.GONE

        timed_checkbox.setOnClickListener {
            // The checkbox writes its state into the view model, and the observer at the end of
            // this method writes it back. This keeps the box and the LiveData in step.
            mMainViewModel.timedNightModeActive.value = timed_checkbox.isChecked
        }
        timed_day_mode_time_chip.setOnClickListener {
            // This 24-hour picker opens preset to the stored day-mode hour and minute. The chosen
            // time is stored in milliseconds through AppHelper.convertToMs, and the chip text
            // comes back through dayModeTimeString.
            TimePickerDialog(
                this,
                { _, hour, minute ->
                    mMainViewModel.dayModeTime.value =
                        AppHelper.convertToMs(hour, minute)
                },
                mMainViewModel.timedDayModeHour,
                mMainViewModel.timedDayModeMin,
                true
            ).show()
        }

        timed_night_mode_time_chip.setOnClickListener {
            // Same flow as the day picker, but for the night-mode time and nightModeTimeString.
            TimePickerDialog(
                this,
                { _, hour, minute ->
                    mMainViewModel.nightModeTime.value =
                        AppHelper.convertToMs(hour, minute)
                },
                mMainViewModel.timedNightModeHour,
                mMainViewModel.timedNightModeMin,
                true
            ).show()
        }

        // These observers let the view model drive the card, so a time set in a picker appears on
        // its chip only after the view model updates the matching string.
        mMainViewModel.timedNightModeActive.observe(this) { timedNightModeActive: Boolean ->
            timed_checkbox.isChecked = timedNightModeActive
        }
        mMainViewModel.dayModeTimeString.observe(this) { text: String ->
            timed_day_mode_time_chip.text = text
        }
        mMainViewModel.nightModeTimeString.observe(this) { text: String ->
            timed_night_mode_time_chip.text = text
        }
    }

    /**
     * The compatibility card starts hidden. A click opens CompatibilityCheckActivity and arms an
     * interstitial.
     */
    private fun initCheckCompatibility() {
        check_compatibility.visibility = View.GONE
        check_compatibility.findViewById<MaterialTextView>(R.id.title)
            .text= getString(R.string.check_compatibility)
        check_compatibility.findViewById<ImageView>(R.id.image)
            .setImageResource(R.drawable.ic_check_24dp)
        check_compatibility.setOnClickListener {
            startActivity(
                Intent(
                    this,
                    CompatibilityCheckActivity::class.java
                )
            )
            prepareInterstitial()
        }
    }

    private fun initSettings() {
        item_settings.findViewById<MaterialTextView>(R.id.title)
            .text= getString(R.string.open_settings)
        item_settings.findViewById<ImageView>(R.id.image)
            .setImageResource(R.drawable.ic_settings_24dp)
        // Opening the settings screen also arms an interstitial for the return to this activity.
        item_settings.setOnClickListener {
            startActivity(
                Intent(
                    this,
                    SettingsActivity::class.java
                )
            )
            prepareInterstitial()
        }
    }

    /**
     * Premium users never load or arm an interstitial. For everyone else a load starts here, and
     * the flag lets the next onResume show the ad if it has finished loading by then.
     */
    private fun prepareInterstitial() {
        if (!premium) {
            mInterstitialAd.loadAd()
            readyToShowInterstitial = true
        }
    }

    /**
     * Releases the interstitial, the banner and the native ad before super.onDestroy.
     * nativeAdLoader is null when no native ad was ever requested, as for premium users or a
     * failed initialization, hence the null-aware calls.
     */
    override fun onDestroy() {
        mInterstitialAd.destroy()
        moPubBanner.destroy()
        nativeAd?.let { nativeAdLoader?.destroy(it) }
        nativeAdLoader?.destroy()
        super.onDestroy()
    }
}
