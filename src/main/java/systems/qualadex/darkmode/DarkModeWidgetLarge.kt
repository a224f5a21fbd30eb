/*
 * Three-row widget variant that shows the day, auto and night buttons to supporters. It redraws
 * only the instances registered under its own class.
 */
package systems.qualadex.darkmode

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context

class DarkModeWidgetLarge : DarkModeWidget(){
    override fun getIndices(context: Context) =
        AppWidgetManager.getInstance(context).getAppWidgetIds(
            ComponentName(
                context,
                DarkModeWidgetLarge::class.java
            )
        ) ?: intArrayOf()
    override fun getRows() = 3
}
