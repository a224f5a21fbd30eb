/*
 * Supplies TimedLifeData with the night-start preference key and a default of 18 hours (64,800,000
 * ms).
 */
package systems.qualadex.darkmode

import android.content.Context
import java.util.concurrent.TimeUnit

class NightModeTimeLifeData(context: Context) : TimedLifeData(context, context.getString(R.string.TIMED_NIGHT_MODE), // 6pm
 TimeUnit.HOURS.toMillis(18))
