/*
 * Boolean LiveData bound to one SharedPreferences key, read with getBoolean and written with
 * putBoolean through apply.
 */
package systems.qualadex.darkmode

import android.content.SharedPreferences

class SharedPreferenceBooleanLiveData(
    sharedPrefs: SharedPreferences,
    key: String,
    defValue: Boolean
) : SharedPreferenceLiveData<Boolean>(sharedPrefs, key, defValue) {
  /**
   * The base setValue persists first, so if the key is missing, building this writes defValue into
   * preferences.
   */
  init {
    setValue(getValueFromPreferences(key, defValue))
  }

  override fun getValueFromPreferences(key: String, defValue: Boolean): Boolean =
      sharedPrefs.getBoolean(key, defValue)

  override fun setValueForPreferences(key: String, value: Boolean) =
      sharedPrefs.edit().putBoolean(key, value).apply()
}
