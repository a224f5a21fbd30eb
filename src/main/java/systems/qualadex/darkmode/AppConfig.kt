/*
 * Reads the supporter pack flag from default shared preferences, returning false when it has not
 * been stored.
 */
package systems.qualadex.darkmode

import android.content.Context
import androidx.preference.PreferenceManager

object AppConfig {

    fun isPremium(context: Context): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
            context.getString(R.string.SUPPORTER_PACK_KEY), false
        )

    }
}
