/*
 * One-row widget variant that shows only the toggle button to supporters. Its instance ids are
 * looked up under its own component name.
 */
package systems.qualadex.darkmode

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context

class DarkModeWidgetSmall : DarkModeWidget(){
    override fun getIndices(context: Context) =
        AppWidgetManager.getInstance(context).getAppWidgetIds(
            ComponentName(
                context,
                DarkModeWidgetSmall::class.java
            )
        ) ?: intArrayOf()
    override fun getRows() = 1
}
