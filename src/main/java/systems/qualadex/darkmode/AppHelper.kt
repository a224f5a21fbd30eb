package systems.qualadex.darkmode

import java.util.concurrent.TimeUnit

object AppHelper {
    /**
     * Converts the given time given in ms to a Pair of Hour & Minute
     */
    fun convertMsToPair(ms: Long): Pair<Int, Int> {
        // Hours are not wrapped at 24, and leftover seconds are truncated.
        val hours = TimeUnit.MILLISECONDS.toHours(ms)
        val leftMs = ms - TimeUnit.HOURS.toMillis(hours)
        // Example: 5,430,000 ms gives 1 hour, leaving 1,830,000 ms, which gives 30 minutes.
        val minutes = TimeUnit.MILLISECONDS.toMinutes(leftMs)

        return Pair(hours.toInt(), minutes.toInt())
    }

    /**
     * Given hours & minutes, give back the converted value in ms
     */
    fun convertToMs(hours: Int, minutes: Int): Long {
        return TimeUnit.HOURS.toMillis(hours.toLong()) + TimeUnit.MINUTES.toMillis(minutes.toLong())
    }
}
