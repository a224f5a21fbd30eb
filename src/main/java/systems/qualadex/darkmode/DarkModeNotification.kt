/*
 * Builds, posts and removes an ongoing notification whose custom layout has night, auto and day
 * buttons. Each button fires a PendingIntent that starts DarkModeNotificationReceiver with the
 * matching NightModeManager action, and tapping anywhere else opens MainActivity. A stored
 * high-priority preference picks the maximum or minimum level for both the channel and the
 * builder. enable and cancel share one tag and the id 0, so a repeated enable replaces the posted
 * notification and cancel removes it.
 */
package systems.qualadex.darkmode

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager

object DarkModeNotification {

        /**
         * This tag is paired with id 0 in both notify and cancel. The two must match for cancel to
         * find the notification.
         */
        private const val NOTIFICATION_TAG = "DARK_MODE_SWITCH_NOTIFICATION"

        /**
         * The same id is used when the channel is created and when the notification is built.
         */
        private const val DARK_MODE_NOTIFICATION_CHANNEL = "DARK_MODE_NOTIFICATION_CHANNEL"

        fun enable(context: Context) {
                // Get notification manager
                val notificationManager =
                        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                // Custom view
                val contentView =
                        RemoteViews(context.packageName, R.layout.dark_mode_notification)
                // All three PendingIntents use request code 0, but their intent actions differ, so
                // the system keeps them as separate intents. FLAG_UPDATE_CURRENT refreshes an
                // existing match, and FLAG_IMMUTABLE stops whoever fires the intent from altering
                // it.
                contentView.setOnClickPendingIntent(
                        R.id.button_night,
                        PendingIntent.getService(
                                context,
                                0,
                                Intent(context, DarkModeNotificationReceiver::class.java).apply {
                                        // The receiver passes this action string straight to
                                        // NightModeManager.activate.
                                        action = NightModeManager.ACTION_NIGHT_MODE_ON
                                },
                                PendingIntent.FLAG_UPDATE_CURRENT or
                                        PendingIntent.FLAG_IMMUTABLE
                        )
                )
                contentView.setOnClickPendingIntent(
                        R.id.button_auto,
                        PendingIntent.getService(
                                context,
                                0,
                                Intent(context, DarkModeNotificationReceiver::class.java).apply {
                                        action = NightModeManager.ACTION_AUTO_MODE_ON
                                },
                                PendingIntent.FLAG_UPDATE_CURRENT or
                                        PendingIntent.FLAG_IMMUTABLE
                        )
                )
                contentView.setOnClickPendingIntent(
                        R.id.button_day,
                        PendingIntent.getService(
                                context,
                                0,
                                Intent(context, DarkModeNotificationReceiver::class.java).apply {
                                        action = NightModeManager.ACTION_DAY_MODE_ON
                                },
                                PendingIntent.FLAG_UPDATE_CURRENT or
                                        PendingIntent.FLAG_IMMUTABLE
                        )
                )
                // This value is read on every call and is applied to both the channel importance
                // and the builder priority.
                val isHighPriority =
                        PreferenceManager.getDefaultSharedPreferences(context)
                                .getBoolean(
                                        context.getString(R.string.HIGH_PRIORITY_NOTIFICATION_KEY),
                                        false
                                )
                // Channel for Android 8+
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // On Android 8 and later, a notification takes its importance from this
                        // channel. The setPriority call below is what older versions use instead.
                        notificationManager.createNotificationChannel(
                                NotificationChannel(
                                        DARK_MODE_NOTIFICATION_CHANNEL,
                                        context.resources.getString(R.string.app_name),
                                        if (isHighPriority)
                                                NotificationManager.IMPORTANCE_MAX
                                        else NotificationManager.IMPORTANCE_MIN
                                )
                        )
                }
                // The notification is ongoing and not auto-cancelled, so the user can neither
                // swipe it away nor dismiss it by tapping it. The color and colorization tint it
                // with the icon background.
                val notificationBuilder =
                        NotificationCompat.Builder(context, DARK_MODE_NOTIFICATION_CHANNEL)
                                .setSmallIcon(R.drawable.ic_dark_mode)
                                .setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)
                                .setColor(
                                        ContextCompat.getColor(context, R.color.icon_background)
                                )
                                .setColorized(true)
                                .setStyle(
                                        NotificationCompat.DecoratedCustomViewStyle()
                                )
                                .setCustomContentView(contentView)
                                .setShowWhen(false)
                                .setAutoCancel(false)
                                .setOngoing(true)
                                .setContentIntent(
                                        PendingIntent.getActivity(
                                                context,
                                                0,
                                                Intent(context, MainActivity::class.java),
                                                PendingIntent.FLAG_IMMUTABLE
                                        )
                                )
                if (isHighPriority)
                        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX)
                else notificationBuilder.setPriority(NotificationCompat.PRIORITY_MIN)
                notificationManager.notify(
                        NOTIFICATION_TAG,
                        0,
                        notificationBuilder.build()
                )
        }

        /**
         * Removes only the notification posted under the shared tag and id. The channel is left in
         * place.
         */
        fun cancel(context: Context) {
                // Get notification manager
                val notificationManager =
                        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                // Cancel notification
                notificationManager.cancel(NOTIFICATION_TAG, 0)
        }
}
