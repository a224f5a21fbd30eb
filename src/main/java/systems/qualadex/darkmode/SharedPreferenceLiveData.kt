package systems.qualadex.darkmode

import android.content.SharedPreferences

import androidx.lifecycle.MutableLiveData

import java.util.Objects

/**
 * A [LiveData](https://developer.android.com/topic/libraries/architecture/livedata) implementation
 * that uses a [preference change listener](
 * https://developer.android.com/reference/android/content/SharedPreferences
 * .OnSharedPreferenceChangeListener) to update itself and preference when value
 * is changed.
 *
 * @param sharedPrefs the SharedPreferences to listen too
 * @param key key of preference to monitor
 * @param defValue default value to emit
 */
abstract class SharedPreferenceLiveData<T>(
    val sharedPrefs: SharedPreferences,
    val key: String,
    val defValue: T
) : MutableLiveData<T>() {

  /**
   * Stores first, then emits, so the preference is updated even with no observers. Must run on the
   * main thread.
   */
  override fun setValue(value: T) {
    setValueForPreferences(key, value)
    super.setValue(value)
  }

  /**
   * Throws NullPointerException if called before a subclass seeds a value in init.
   */
  override fun getValue(): T =
      Objects.requireNonNull<T>(
          super.getValue(), "Value 'getValue()' from SharedPreferenceLiveData should never return null")

  abstract fun getValueFromPreferences(key: String, defValue: T): T

  abstract fun setValueForPreferences(key: String, value: T)

  /**
   * Ignores other keys. Reloading through value also writes the value back to preferences.
   */
  private val preferenceChangeListener =
      SharedPreferences.OnSharedPreferenceChangeListener { _, s ->
        if (s == key) value = getValueFromPreferences(s, defValue)
      }

  override fun onActive() {
    super.onActive()
    // Changes made while inactive were not heard, so the value is re-read before listening
    // resumes.
    value = getValueFromPreferences(key, defValue)
    sharedPrefs.registerOnSharedPreferenceChangeListener(preferenceChangeListener)
  }

  override fun onInactive() {
    sharedPrefs.unregisterOnSharedPreferenceChangeListener(preferenceChangeListener)
    super.onInactive()
  }
}
