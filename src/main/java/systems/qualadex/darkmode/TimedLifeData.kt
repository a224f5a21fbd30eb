/*
 * Long LiveData on the default preferences. Every write stores the value and, if the
 * timed-night-mode flag is set, reschedules timed night mode so the new value takes effect.
 */
package systems.qualadex.darkmode

import android.content.Context

import androidx.preference.PreferenceManager

open class TimedLifeData(
    val context: Context,
    key: String,
    defaultValue: Long
) : SharedPreferenceLiveData<Long>(PreferenceManager.getDefaultSharedPreferences(context), key, defaultValue) {

  /**
   * The value setter persists, so construction writes the stored value back and may reschedule.
   */
  init {
    value = sharedPrefs.getLong(key, defValue)
  }

  override fun getValueFromPreferences(key: String, defValue: Long): Long {
    return sharedPrefs.getLong(key, defValue)
  }

  override fun setValueForPreferences(key: String, value: Long) {
    sharedPrefs.edit().putLong(key, value).apply()
    if (sharedPrefs.getBoolean(context.getString(R.string.TIMED_NIGHT_MODE_ACTIVE), false))
        NightModeManager.scheduleTimedNightMode(context)
  }
}
