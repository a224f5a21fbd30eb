/*
 * Extension factories that wrap a SharedPreferences key in typed LiveData. JvmName fixes the class
 * name that Java callers use.
 */
@file:JvmName("SharedPreferenceLiveDataKt")

package systems.qualadex.darkmode

import android.content.SharedPreferences

fun SharedPreferences.booleanLiveData(
    key: String, defValue: Boolean): SharedPreferenceLiveData<Boolean> =
    SharedPreferenceBooleanLiveData(this, key, defValue)


fun SharedPreferences.longLiveData(key: String, defValue: Long): SharedPreferenceLiveData<Long> =
    SharedPreferenceLongLiveData(this, key, defValue)
