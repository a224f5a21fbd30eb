/*
 * Two-row widget variant that shows the day and night buttons to supporters. Its ids come from its
 * own component name, with an empty array as fallback.
 */
package systems.qualadex.darkmode

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context

class DarkModeWidgetMedium : DarkModeWidget() {
    override fun getIndices(context: Context) =
        AppWidgetManager.getInstance(context).getAppWidgetIds(
            ComponentName(
                context,
                DarkModeWidgetMedium::class.java
            )
        ) ?: intArrayOf()
    override fun getRows() = 2
}
