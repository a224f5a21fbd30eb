/*
 * Timed day-mode value stored under its resource key, built with 9 hours in milliseconds: 9 × 60 ×
 * 60 × 1000 = 32,400,000.
 */
package systems.qualadex.darkmode

import android.content.Context

class DayModeTimeLifeData(context: Context) :
    TimedLifeData(context, context.getString(R.string.TIMED_DAY_MODE), 9 * 60 * 60 * 1000L)
