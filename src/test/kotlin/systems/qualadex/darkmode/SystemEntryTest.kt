/*
 * Checks the app's system entry points against the UI mode manager's night mode: the notification,
 * the three widget sizes, the quick-settings tile and the boot receiver. Supporter status comes
 * from becomeSupporter. Each test idles or waits before it reads notifications, widgets and alarms
 * back through Robolectric shadows.
 */
package systems.qualadex.darkmode

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.UiModeManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.service.quicksettings.Tile
import android.view.View
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SystemEntryTest : AppTest() {

    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Test
    fun notificationButtonsReachTheReceiverThatSwitchesTheMode() {
        DarkModeNotification.enable(app)
        assertEquals(1, notifications.allNotifications.size)

        // FLAG_NO_CREATE returns an existing PendingIntent or null, so a non-null result proves
        // that enable registered a service intent with request code 0 and this component and
        // action, without creating one here.
        val button = PendingIntent.getService(
            app, 0, Intent(app, DarkModeNotificationReceiver::class.java).setAction("ACTION_NIGHT_MODE_ON"),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        )
        assertNotNull(button)
        button.send()
        // send only records the service start, so the test takes that intent, builds the receiver
        // service itself and delivers the intent by hand.
        val started = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(DarkModeNotificationReceiver::class.java, started).create().get()
        service.onStartCommand(started, 0, 1)
        // The mode is polled until it reads night rather than checked once.
        waitFor { uiModeManager.nightMode == UiModeManager.MODE_NIGHT_YES }

        DarkModeNotification.cancel(app)
        assertEquals(0, notifications.allNotifications.size)
    }

    @Test
    fun widgetsShowTheNotPurchasedButtonToOthers() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // createWidget makes the provider and runs its update for the new id, so getViewFor
        // returns the layout with the provider's views applied.
        val id = widgets.createWidget(DarkModeWidgetLarge::class.java, R.layout.dark_mode_widget)
        val view = widgets.getViewFor(id)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.not_purchased).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.day_mode).visibility)
    }

    @Test
    fun widgetsShowTheirRowsToSupportersAndATapSwitchesAndRedrawsThem() {
        becomeSupporter()
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val rows = listOf(R.id.toggle, R.id.day_mode, R.id.night_mode, R.id.auto_mode)
        // Lists which rows of widget id are visible, in the order of rows; for the small size that
        // gives [toggle].
        fun visible(id: Int) = rows.filter { widgets.getViewFor(id).findViewById<View>(it).visibility == View.VISIBLE }

        assertEquals(listOf(R.id.toggle), visible(widgets.createWidget(DarkModeWidgetSmall::class.java, R.layout.dark_mode_widget)))
        assertEquals(listOf(R.id.day_mode, R.id.night_mode), visible(widgets.createWidget(DarkModeWidgetMedium::class.java, R.layout.dark_mode_widget)))
        // There are two large widgets, so the tap below must redraw every instance and not just
        // the first.
        val large = widgets.createWidgets(DarkModeWidgetLarge::class.java, R.layout.dark_mode_widget, 2)
        assertEquals(listOf(R.id.day_mode, R.id.night_mode, R.id.auto_mode), visible(large[0]))
        assertEquals(R.drawable.widget_background_auto, background(widgets.getViewFor(large[1])))

        // The broadcast is explicit to the large provider, and idle runs the main looper so that
        // its receive and redraw finish before the checks.
        app.sendBroadcast(Intent(app, DarkModeWidgetLarge::class.java).setAction(ACTION_NIGHT_MODE_ON))
        idle()
        assertEquals(UiModeManager.MODE_NIGHT_YES, uiModeManager.nightMode)
        large.forEach { assertEquals(R.drawable.widget_background_dark, background(widgets.getViewFor(it))) }
    }

    /**
     * The resource id the container's background was loaded from, which tells the auto and dark
     * backgrounds apart.
     */
    private fun background(view: View) = shadowOf(view.findViewById<View>(R.id.container).background).createdFromResId

    @Test
    fun theTileTogglesNightModeForSupportersAndSellsToOthers() {
        val tile = Robolectric.buildService(DarkModeTile::class.java).create().get()
        // Before becomeSupporter, a tap opens PurchaseActivity instead of changing the mode.
        tile.onClick()
        assertEquals(PurchaseActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        becomeSupporter()
        // Each supporter tap flips night mode, and the tile state follows: active for night,
        // inactive for day.
        tile.onClick()
        assertEquals(UiModeManager.MODE_NIGHT_YES, uiModeManager.nightMode)
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        tile.onClick()
        assertEquals(UiModeManager.MODE_NIGHT_NO, uiModeManager.nightMode)
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
    }

    @Test
    fun bootRestoresTheNotificationTheScheduleAndTheStoredMode() {
        // Seeds what the boot receiver reads: notification on, schedule on and stored mode night.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean(app.getString(R.string.NOTIFICATION_ENABLED_KEY), true)
            .putBoolean(app.getString(R.string.TIMED_NIGHT_MODE_ACTIVE), true)
            .putInt(NightModeManager.CURRENT_MODE_KEY, Mode.NIGHT_MODE.id)
            .apply()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()

        assertEquals(1, notifications.allNotifications.size)
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as android.app.AlarmManager)
        assertEquals(2, alarms.scheduledAlarms.size)
        assertEquals(UiModeManager.MODE_NIGHT_YES, uiModeManager.nightMode)
    }
}
