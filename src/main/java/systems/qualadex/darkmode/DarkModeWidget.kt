/*
 * Home-screen widget base class that draws the night-mode control panel and reacts to taps on its
 * own buttons. Each draw builds a RemoteViews with click intents: the four mode buttons broadcast
 * back to the concrete subclass, and the purchase overlay opens PurchaseActivity. A stored
 * supporter-pack flag decides whether the buttons or the overlay show. The subclass's row count
 * picks which buttons appear, and the system UiModeManager night mode picks the background.
 * Broadcasts arrive in onReceive, which first passes the action to NightModeManager and then
 * redraws every instance of the subclass.
 */
package systems.qualadex.darkmode

import android.app.PendingIntent
import android.app.UiModeManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import androidx.preference.PreferenceManager

abstract class DarkModeWidget : AppWidgetProvider() {

    /**
     * Subclasses return the ids of every placed instance of their own widget class.
     * updateMyWidgets redraws exactly these ids after a broadcast.
     */
    abstract fun getIndices(context: Context): IntArray
    /**
     * Number of button rows the subclass shows. update handles 1, 2 and 3; any other value skips
     * every visibility call and leaves the layout's own defaults.
     */
    abstract fun getRows(): Int

    /**
     * Builds a fresh RemoteViews for one widget id and pushes it. Nothing from an earlier draw is
     * reused, so the intents, visibilities and background are all set again on each call.
     */
    fun update(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {

        // Build the widget update
        val views = RemoteViews(context.packageName, R.layout.dark_mode_widget).apply {
            // Each mode button gets a broadcast aimed at this same widget class, carrying one of
            // the ACTION_ constants that onReceive forwards to NightModeManager.
            setOnClickPendingIntent(R.id.day_mode, getPendingSelfIntent(context, ACTION_DAY_MODE_ON))
            setOnClickPendingIntent(R.id.auto_mode, getPendingSelfIntent(context, ACTION_AUTO_MODE_ON))
            setOnClickPendingIntent(R.id.night_mode, getPendingSelfIntent(context, ACTION_NIGHT_MODE_ON))
            setOnClickPendingIntent(R.id.toggle, getPendingSelfIntent(context, ACTION_NIGHT_TOGGLE))
            // The overlay shown to non-supporters opens the purchase screen directly rather than
            // broadcasting.
            setOnClickPendingIntent(
                R.id.not_purchased,
                PendingIntent.getActivity(
                    context,
                    0,
                    Intent(context, PurchaseActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE
                )
            )
        }

        // The purchase flag is read from the default shared preferences on every draw and defaults
        // to false, so the overlay shows until the flag is written as true.
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val supporterPackPurchased =
            sharedPreferences.getBoolean(context.getString(R.string.SUPPORTER_PACK_KEY), false)
        if (supporterPackPurchased) {

            // Rows choose the button set: 1 shows only the toggle, 2 shows day and night, and 3
            // adds auto.
            when (getRows()) {
                1 -> {
                    views.apply {
                        setViewVisibility(R.id.not_purchased, View.GONE)
                        setViewVisibility(R.id.toggle, View.VISIBLE)
                        setViewVisibility(R.id.night_mode, View.GONE)
                        setViewVisibility(R.id.day_mode, View.GONE)
                        setViewVisibility(R.id.auto_mode, View.GONE)
                    }
                }
                2 -> {
                    views.apply {
                        setViewVisibility(R.id.not_purchased, View.GONE)
                        setViewVisibility(R.id.toggle, View.GONE)
                        setViewVisibility(R.id.night_mode, View.VISIBLE)
                        setViewVisibility(R.id.day_mode, View.VISIBLE)
                        setViewVisibility(R.id.auto_mode, View.GONE)
                    }
                }
                3 -> {
                    views.apply {
                        setViewVisibility(R.id.not_purchased, View.GONE)
                        setViewVisibility(R.id.toggle, View.GONE)
                        setViewVisibility(R.id.night_mode, View.VISIBLE)
                        setViewVisibility(R.id.day_mode, View.VISIBLE)
                        setViewVisibility(R.id.auto_mode, View.VISIBLE)
                    }
                }
            }

            // The background follows the system night mode at draw time. Any value other than YES,
            // NO or AUTO sets no background and leaves the layout's default.
            val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
            val currentMode = uiModeManager.nightMode
            when (currentMode) {
                UiModeManager.MODE_NIGHT_YES -> {
                    views.apply {
                        setInt(R.id.container, "setBackgroundResource", R.drawable.widget_background_dark)
                    }
                }
                UiModeManager.MODE_NIGHT_NO -> {
                    views.apply {
                        setInt(R.id.container, "setBackgroundResource", R.drawable.widget_background_light)
                    }
                }
                UiModeManager.MODE_NIGHT_AUTO -> {
                    views.apply {
                        setInt(R.id.container, "setBackgroundResource", R.drawable.widget_background_auto)
                    }
                }
            }

        } else {
            // Without the purchase, every button is hidden behind the overlay and the background
            // is always the dark drawable, whatever the system mode is.
            views.apply {
                setViewVisibility(R.id.not_purchased, View.VISIBLE)
                setViewVisibility(R.id.toggle, View.GONE)
                setViewVisibility(R.id.night_mode, View.GONE)
                setViewVisibility(R.id.day_mode, View.GONE)
                setViewVisibility(R.id.auto_mode, View.GONE)
                setInt(R.id.container, "setBackgroundResource", R.drawable.widget_background_dark)
            }
        }

        // Push update for this widget to the home screen
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * The framework passes the ids due for refresh. Each one is rebuilt with the same logic used
     * for a tap-triggered redraw.
     */
    override fun onUpdate(
        context: Context, appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // There may be multiple widgets active, so update all of them
        for (appWidgetId in appWidgetIds) {
            update(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * A resize or other option change rebuilds that one widget. The nullable parameters are
     * checked so that a missing context or manager skips the redraw instead of throwing.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context?,
        appWidgetManager: AppWidgetManager?,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        if (context != null && appWidgetManager != null) {
            update(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * Every broadcast reaches this point after super has dispatched the framework's widget
     * callbacks, including the framework's own update broadcasts. Its action goes to
     * NightModeManager, and then all instances are redrawn.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        NightModeManager.activate(context, intent.action)
        updateMyWidgets(context)
    }

    /**
     * Looks up the current ids through the subclass, so a Small widget redraws only Small
     * instances.
     */
    private fun updateMyWidgets(context: Context) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        for (appWidgetId in getIndices(context)) {
            update(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * All four buttons use request code 0 and the same target class. Their intents differ only by
     * action, and that difference keeps the four PendingIntents distinct.
     */
    private fun getPendingSelfIntent(context: Context, action: String): PendingIntent {
        val intent = Intent(context, javaClass)
        intent.action = action
        return PendingIntent.getBroadcast(context, 0, intent, 0)
    }
}
