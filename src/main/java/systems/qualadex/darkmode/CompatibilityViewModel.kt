/*
 * Holds the result of trying each of the day, night and auto modes as observable state, and sends
 * a compatibility report once the check is marked done. The three status LiveData start at
 * NOTHING, and getSupportedModes counts how many of them reached SUCCESS. The constructor
 * registers checkObserver on done for the whole life of the view model, and onCleared removes it.
 * Each time done turns true, a background GET request sends the device's build fields and a 1 or 0
 * for each mode.
 */
package systems.qualadex.darkmode

import android.os.Build
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import systems.qualadex.darkmode.NightModeManager.ChangeStatus

class CompatibilityViewModel : ViewModel() {

    val dayModeStatusLiveData: MutableLiveData<NightModeManager.ChangeStatus> by lazy {
        MutableLiveData<NightModeManager.ChangeStatus>().apply {
            value = NightModeManager.ChangeStatus.NOTHING
        }
    }
    val nightModeStatusLiveData: MutableLiveData<NightModeManager.ChangeStatus> by lazy {
        MutableLiveData<NightModeManager.ChangeStatus>().apply {
            value = NightModeManager.ChangeStatus.NOTHING
        }
    }
    val autoModeStatusLiveData: MutableLiveData<NightModeManager.ChangeStatus> by lazy {
        MutableLiveData<NightModeManager.ChangeStatus>().apply {
            value = NightModeManager.ChangeStatus.NOTHING
        }
    }
    val done: MutableLiveData<Boolean> by lazy {
        MutableLiveData<Boolean>().apply { value = false }
    }

    /**
     * Counts successes from 0 to 3. For example, day SUCCESS, night SUCCESS and auto NOTHING give
     * 2.
     */
    fun getSupportedModes(): Int =
        (if (ChangeStatus.SUCCESS == dayModeStatusLiveData.value) 1 else 0) +
            (if (ChangeStatus.SUCCESS == nightModeStatusLiveData.value) 1 else 0) +
            (if (ChangeStatus.SUCCESS == autoModeStatusLiveData.value) 1 else 0)

    /**
     * Registering the observer delivers the current false at once, and that value is ignored.
     * Every later true sends another report, so setting true twice sends two reports.
     */
    val checkObserver = Observer<Boolean> {
        if (it) {
            viewModelScope.launch(Dispatchers.IO) {
                var conn: HttpURLConnection? = null
                val url = URL(
                    "https://stats.darkmode.example/report_compat.php" +
                        "?token=YOUR_STATS_TOKEN" +
                        "&manufacturer=${encode(Build.MANUFACTURER)}" +
                        "&model=${encode(Build.MODEL)}" +
                        "&device=${encode(Build.DEVICE)}" +
                        "&hardware=${encode(Build.HARDWARE)}" +
                        "&host=${encode(Build.HOST)}" +
                        "&api_level=${Build.VERSION.SDK_INT}" +
                        "&day_mode=${fromStatus(dayModeStatusLiveData.value)}" +
                        "&night_mode=${fromStatus(nightModeStatusLiveData.value)}" +
                        "&auto_mode=${fromStatus(autoModeStatusLiveData.value)}"
                )
                try {
                    conn = url.openConnection() as HttpURLConnection
                    // Reading the response code is what actually performs the request. The
                    // response body is never read.
                    conn.responseCode
                } catch (e: Exception) {
                    // Ignore
                } finally {
                    conn?.disconnect()
                }
            }
        }
    }

    override fun onCleared() {
        done.removeObserver(checkObserver)
        super.onCleared()
    }

    /**
     * This block must stay below the declaration of checkObserver. Initializers run in order, so
     * the observer would not be set yet if this ran first.
     */
    init {
        done.observeForever(checkObserver)
    }

    private fun encode(s: String) =
        URLEncoder.encode(if (s == Build.UNKNOWN) "[Unknown]" else s, "UTF-8")

    /**
     * A null status counts as 0, the same as any status other than SUCCESS.
     */
    private fun fromStatus(changeStatus: ChangeStatus?) =
        if (ChangeStatus.SUCCESS == changeStatus) 1 else 0
}
