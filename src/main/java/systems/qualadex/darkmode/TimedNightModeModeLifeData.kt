/*
 * Boolean LiveData for the TIMED_NIGHT_MODE_ACTIVE flag, defaulting to false. Each write schedules
 * timed night mode when the flag is true and cancels it when false.
 */
package systems.qualadex.darkmode

import android.content.Context

import androidx.preference.PreferenceManager

class TimedNightModeModeLifeData(val context: Context) :
    SharedPreferenceLiveData<Boolean>(
        PreferenceManager.getDefaultSharedPreferences(context),
        context.getString(R.string.TIMED_NIGHT_MODE_ACTIVE),
        false) {

  /**
   * Assigning through the setter persists the flag, so construction already schedules or cancels
   * to match the stored value.
   */
  init {
    value = getValueFromPreferences(key, defValue)
  }

  override fun getValueFromPreferences(key: String, defValue: Boolean): Boolean {
    return sharedPrefs.getBoolean(key, defValue)
  }

  override fun setValueForPreferences(key: String, value: Boolean) {

    sharedPrefs.edit().putBoolean(key, value).apply()
    // This also runs when the base listener copies an outside change to the key into the value.
    if (value) NightModeManager.scheduleTimedNightMode(context) else NightModeManager.cancelTimedNightMode(context)
  }
}
