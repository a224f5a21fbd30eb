/*
 * Long LiveData bound to one SharedPreferences key, read with getLong and written with putLong
 * through apply.
 */
package systems.qualadex.darkmode

import android.content.SharedPreferences

class SharedPreferenceLongLiveData(
    sharedPrefs: SharedPreferences,
    key: String,
    defValue: Long
) : SharedPreferenceLiveData<Long>(sharedPrefs, key, defValue) {
  /**
   * This goes through the persisting setValue, so if the key is missing, construction stores
   * defValue under it.
   */
  init {
    setValue(getValueFromPreferences(key, defValue))
  }

  override fun getValueFromPreferences(key: String, defValue: Long): Long =
      sharedPrefs.getLong(key, defValue)

  override fun setValueForPreferences(key: String, value: Long) =
      sharedPrefs.edit().putLong(key, value).apply()
}
