/*
 * Walks the app's secondary screens and the links on the main screen, and checks each click by the
 * intent it starts. It covers settings pages with their fallbacks, FAQ and store pages, sharing,
 * the settings switches that post the notification, and the supported-apps list built from
 * installed packages. Fallbacks are tested by turning on checkActivities and registering only the
 * fallback's handler, so the first choice no longer resolves and the screen must start the next
 * one. Packages are faked through the shadow package manager, and the list screen is awaited with
 * waitFor.
 */
package systems.qualadex.darkmode

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.graphics.drawable.ColorDrawable
import android.provider.Settings
import android.view.View
import androidx.core.app.NotificationCompat
import androidx.lifecycle.MutableLiveData
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.checkbox.MaterialCheckBox
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import systems.qualadex.darkmode.appList.App
import systems.qualadex.darkmode.appList.AppListManager
import systems.qualadex.darkmode.appList.SupportedAppsActivity

class ScreensTest : AppTest() {

    /**
     * Registers a handler so that an intent with this action, and with this data when given,
     * resolves; once checkActivities is on, starting an intent that does not resolve throws.
     */
    private fun canOpen(action: String, data: String? = null) = shadowOf(app.packageManager).addResolveInfoForIntent(
        Intent(action).apply { data?.let { setData(android.net.Uri.parse(it)) } },
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "handler"; name = action } }
    )

    /**
     * Takes the oldest intent the activity started that has not been read yet; it is null when
     * there is none.
     */
    private fun started(activity: android.app.Activity) = shadowOf(activity).nextStartedActivity

    @Test
    fun redirectOpensTheDarkThemeSettingsOrElseTheDisplaySettings() {
        val activity = Robolectric.buildActivity(RedirectToSettingsActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.open_settings_button).performClick()
        // Before checkActivities is turned on, any intent can start, so the first choice is used.
        assertEquals(Settings.ACTION_DARK_THEME_SETTINGS, started(activity).action)

        // From here the dark theme settings no longer resolve, so the click must start the display
        // settings, with fragment arguments that point at the dark_ui_mode entry.
        shadowOf(app).checkActivities(true)
        canOpen(Settings.ACTION_DISPLAY_SETTINGS)
        activity.findViewById<View>(R.id.open_settings_button).performClick()
        val fallback = started(activity)
        assertEquals(Settings.ACTION_DISPLAY_SETTINGS, fallback.action)
        assertEquals("dark_ui_mode", fallback.getBundleExtra(":settings:show_fragment_args")?.getString(":settings:fragment_args_key"))
    }

    @Test
    fun theInfoScreenShowsTheSolutionAndOpensTheFaqAndTheSettings() {
        val activity = Robolectric.buildActivity(ErrorActivity::class.java).setup().get()
        // The solution for newer Android versions is expected to be visible on the SDK that these
        // tests run on.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.solution_greater_android_o).visibility)
        activity.findViewById<View>(R.id.open_faq_button).performClick()
        assertEquals("https://app.example/en-US/faq.html", started(activity).dataString)
        activity.findViewById<View>(R.id.open_settings_button).performClick()
        assertEquals("android.settings.DISPLAY_SETTINGS", started(activity).action)

        // With only the general settings registered, the display settings cannot start and the
        // button falls back to the general settings.
        shadowOf(app).checkActivities(true)
        canOpen("android.settings.SETTINGS")
        activity.findViewById<View>(R.id.open_settings_button).performClick()
        assertEquals("android.settings.SETTINGS", started(activity).action)
    }

    @Test
    fun theSuccessScreenOpensTheInfoScreenTheSupportedAppsAndTheFaq() {
        val activity = Robolectric.buildActivity(SuccessActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.how_dark_mode_works_button).performClick()
        assertEquals(ErrorActivity::class.java.name, started(activity).component?.className)
        activity.findViewById<View>(R.id.supported_apps_button).performClick()
        assertEquals(SupportedAppsActivity::class.java.name, started(activity).component?.className)
        activity.findViewById<View>(R.id.open_faq_button).performClick()
        assertEquals("https://darkmode.example/en-US/faq.html", started(activity).dataString)
    }

    @Test
    fun settingsSwitchesPostRebuildAndCancelTheNotification() {
        // These preferences are disabled until the user is a supporter, so the purchase comes
        // first.
        becomeSupporter()
        val activity = settingsScreen()
        fun click(key: Int) = activity.preference<Preference>(key).performClick()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

        // The first click posts exactly one notification at minimum priority, and single throws if
        // there are zero or several. High priority reposts it at maximum priority, and a second
        // click on the first switch removes it.
        click(R.string.NOTIFICATION_ENABLED_KEY)
        assertEquals(NotificationCompat.PRIORITY_MIN, notifications.allNotifications.single().priority)
        click(R.string.HIGH_PRIORITY_NOTIFICATION_KEY)
        assertEquals(NotificationCompat.PRIORITY_MAX, notifications.allNotifications.single().priority)
        click(R.string.NOTIFICATION_ENABLED_KEY)
        assertEquals(0, notifications.allNotifications.size)

        // The home item finishes the settings screen.
        activity.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(activity.isFinishing)
    }

    /**
     * Fakes an installed app with the given version code and an icon, plus a launcher activity
     * named packageName.Main that a list row can start.
     */
    private fun install(packageName: String, versionCode: Long) {
        val component = ComponentName(packageName, "$packageName.Main")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName
            longVersionCode = versionCode
            applicationInfo = ApplicationInfo().apply { this.packageName = packageName; name = packageName }
        })
        shadowOf(app.packageManager).setApplicationIcon(packageName, ColorDrawable())
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForActivity(component,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /**
     * Builds the list screen and waits until it has rows or shows the empty notice, idling the
     * main looper on each pass so that posted results reach the views.
     */
    private fun supportedApps(): SupportedAppsActivity {
        val activity = Robolectric.buildActivity(SupportedAppsActivity::class.java).setup().get()
        waitFor { idle(); activity.findViewById<RecyclerView>(R.id.app_list).adapter?.itemCount != 0 ||
            activity.findViewById<View>(R.id.empty_notice).visibility == View.VISIBLE }
        return activity
    }

    @Test
    fun supportedAppsListsTheInstalledAppsThatTheListNamesWithTheirChip() {
        // Five packages are installed, but only two rows are expected: the unlisted package is
        // left out, and so are the two whose listing depends on the Android version.
        install("com.android.chrome", 1)
        install("com.whatsapp", 1)
        install("com.google.android.gm", 1) // listed up to Android 9 only
        install("com.google.android.youtube", 1) // listed from a later version only
        install("org.example.unlisted", 1)
        val activity = supportedApps()
        val list = activity.findViewById<RecyclerView>(R.id.app_list)
        // A RecyclerView creates its view holders only during layout, so the list is measured and
        // laid out at a fixed size before any row is read.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        assertEquals(2, list.adapter?.itemCount)
        fun row(i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView
        fun visible(i: Int) = listOf(R.id.supported_chip, R.id.action_required_chip, R.id.read_instructions_chip)
            .filter { row(i).findViewById<View>(it).visibility == View.VISIBLE }
        // The first row shows only the supported chip and the second only the read-instructions
        // chip.
        assertEquals(listOf(R.id.supported_chip), visible(0))
        assertEquals(listOf(R.id.read_instructions_chip), visible(1))

        // A click on a row launches that app, the instructions chip opens a web page, and the
        // supported chip opens a dialog.
        row(0).performClick()
        assertEquals("com.android.chrome", started(activity).component?.packageName)
        row(1).findViewById<View>(R.id.read_instructions_chip).performClick()
        assertEquals(Intent.ACTION_VIEW, started(activity).action)
        row(0).findViewById<View>(R.id.supported_chip).performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        // fillInstalledApps is called directly with a LiveData whose postValue only records each
        // list, so nothing reaches an observer. Here it posts twice, first with one app and then
        // with both.
        val posted = mutableListOf<List<App>>() // each list posted stays as it was sent
        AppListManager.fillInstalledApps(app, object : MutableLiveData<List<App>>() {
            override fun postValue(value: List<App>?) { posted += value!! }
        }, MutableLiveData())
        assertEquals(listOf(1, 2), posted.map { it.size })
    }

    @Test
    fun supportedAppsShowsTheEmptyNoticeAndAnInfoCardThatCanStayHidden() {
        // With none of the listed packages installed, the empty notice shows alongside the info
        // card.
        val activity = supportedApps()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.empty_notice).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.info_card).visibility)
        // Ticking the checkbox before OK hides the card, and it also stays hidden on a newly built
        // screen.
        activity.findViewById<MaterialCheckBox>(R.id.check_box).performClick()
        activity.findViewById<View>(R.id.ok_button).performClick()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.info_card).visibility)
        assertEquals(View.GONE, supportedApps().findViewById<View>(R.id.info_card).visibility)
    }

    @Test
    fun mainScreenCardsAndItemsOpenTheirPages() {
        val activity = mainScreen()
        // Each card opens its own FAQ entry, chosen by the query of the URL.
        activity.findViewById<View>(R.id.message_car_mode_not_active).performClick()
        assertEquals("https://darkmode.qualadex.systems/en-US/faq.html?q=car-mode", started(activity).dataString)
        activity.findViewById<View>(R.id.galaxy_issue).performClick()
        assertEquals("https://darkmode.qualadex.systems/en-US/faq.html?q=galaxy-dark-again", started(activity).dataString)

        // Sharing goes through a chooser that wraps an ACTION_SEND intent whose text contains the
        // app's store id.
        activity.findViewById<View>(R.id.item_share_with_friends).performClick()
        val chooser = started(activity)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("id=systems.qualadex.darkmode"))

        activity.findViewById<View>(R.id.item_settings).performClick()
        assertEquals(SettingsActivity::class.java.name, started(activity).component?.className)
        // Both items are GONE, yet performClick still runs their listeners whatever their
        // visibility, so each must start its screen.
        for ((item, screen) in listOf(R.id.show_supported_apps to SupportedAppsActivity::class.java, R.id.check_compatibility to CompatibilityCheckActivity::class.java)) {
            assertEquals(View.GONE, activity.findViewById<View>(item).visibility)
            activity.findViewById<View>(item).performClick()
            assertEquals(screen.name, started(activity).component?.className)
        }
    }

    @Test
    fun theRateCardOpensTheMarketOrElseTheWebPage() {
        // Marks the phone as supported, the condition for the random share-or-rate pick. Up to 60
        // main screens are then built until one shows the rate item, and first throws if none of
        // them does.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.PHONE_SUPPORTED_KEY), true).apply()
        // Share or rate is drawn at random once the phone is known to be supported.
        val activity = generateSequence { mainScreen() }
            .take(60).first { it.findViewById<View>(R.id.item_rate_app).visibility == View.VISIBLE }
        activity.findViewById<View>(R.id.item_rate_app).performClick()
        assertEquals("market://details?id=systems.qualadex.darkmode", started(activity).dataString)

        // With checkActivities on and only the web page registered, the market link cannot start
        // and the click falls back to the web page.
        shadowOf(app).checkActivities(true)
        canOpen(Intent.ACTION_VIEW, "http://play.google.com/store/apps/details?id=systems.qualadex.darkmode")
        activity.findViewById<View>(R.id.item_rate_app).performClick()
        assertEquals("http://play.google.com/store/apps/details?id=systems.qualadex.darkmode", started(activity).dataString)
    }
}
