/*
 * Screen-state holder that survives configuration changes and exposes the app's settings as
 * LiveData. The UI mode comes from a shared mutable holder supplied by NightModeManager. The timed
 * day and night switch times come from TimedLifeData objects and are also mapped to zero-padded
 * HH:mm strings for display. Status message, ad status and the first-open flag are plain in-memory
 * LiveData. Their getters seed a default on first access, so observers who fetch them through the
 * getters never start from null.
 */
package systems.qualadex.darkmode

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.preference.PreferenceManager

class MainViewModel(application: Application) : AndroidViewModel(application) {
    val moPubInitialized = SharedPreferenceBooleanLiveData(
        PreferenceManager.getDefaultSharedPreferences(application),
        application.getString(R.string.MOPUB_INITIALIZED),
        false
    )
    /**
     * Shared holder from NightModeManager. getUiMode passes it a context before handing it out.
     */
    private var uiMode: MutableModeData = NightModeManager.getMutableLiveDataMode()

    // status message system
    private val showStatusMessage = MutableLiveData<StatusMessage>()

    // ad status data
    private val adStatus = MutableLiveData<AdStatus>()

    private val firstOpen = MutableLiveData<Boolean>()

    // time triggered night mode ui mode & times
    val timedNightModeActive = TimedNightModeModeLifeData(application)
    val dayModeTime = DayModeTimeLifeData(application)
    val nightModeTime = NightModeTimeLifeData(application)
    /**
     * The mapped strings recompute whenever the underlying time changes, but only while something
     * observes them.
     */
    val dayModeTimeString = dayModeTime.transform()
    val nightModeTimeString = nightModeTime.transform()

    /**
     * Precondition: dayModeTime must already hold a value, because !! throws otherwise. Each read
     * converts the milliseconds again; the night-mode pair below follows the same rule.
     */
    val timedDayModeHour: Int get() = AppHelper.convertMsToPair(dayModeTime.value!!).first
    val timedDayModeMin: Int get() = AppHelper.convertMsToPair(dayModeTime.value!!).second

    val timedNightModeHour: Int get() = AppHelper.convertMsToPair(nightModeTime.value!!).first
    val timedNightModeMin: Int get() = AppHelper.convertMsToPair(nightModeTime.value!!).second

    /**
     * Example: if convertMsToPair gives (7, 5), the result is "07:05", because %02d pads single
     * digits with a leading zero.
     */
    private fun TimedLifeData.transform(): LiveData<String> = Transformations.map(this) {
        val (hour, minute) = AppHelper.convertMsToPair(it)
        val h = String.format("%02d", hour)
        val m = String.format("%02d", minute)
        "$h:$m"
    }

    /**
     * getValue is called with this context only for its effect on the holder. Its return value is
     * discarded, and the same holder is returned as read-only LiveData.
     */
    fun getUiMode(context: Context): LiveData<Mode> {
        uiMode.getValue(context)
        return uiMode
    }

    /**
     * Seeds NONE lazily, so the first observer gets a value instead of null.
     */
    fun getShowStatusMessage(): MutableLiveData<StatusMessage> {
        if (showStatusMessage.value == null) {
            showStatusMessage.value = StatusMessage.NONE
        }
        return showStatusMessage
    }

    fun setShowStatusMessage(status: StatusMessage) {
        showStatusMessage.value = status
    }

    fun setUiMode(context: Context, mode: Mode) = uiMode.setValue(context, mode)
    /**
     * Integer ids follow Mode.id: 0 is auto, 1 is day and 2 is night. Any other number makes no
     * call to the holder and returns NOTHING.
     */
    fun setUiMode(context: Context, mode: Int) = when (mode) {
        0 -> setUiMode(context, Mode.AUTO_MODE)
        1 -> setUiMode(context, Mode.DAY_MODE)
        2 -> setUiMode(context, Mode.NIGHT_MODE)
        else -> NightModeManager.ChangeStatus.NOTHING
    }

    /**
     * Seeds UNKNOWN until setAdStatus stores another value.
     */
    fun getAdStatus(): MutableLiveData<AdStatus> {
        if (this.adStatus.value == null) {
            this.adStatus.value = AdStatus.UNKNOWN
        }
        return this.adStatus
    }

    fun setAdStatus(status: AdStatus) {
        this.adStatus.value = status
    }

    /**
     * Reports true until setFirstOpen stores false.
     */
    fun isFirstOpen(): MutableLiveData<Boolean> {
        if (firstOpen.value == null){
            firstOpen.value = true
        }
        return firstOpen
    }

    fun setFirstOpen(firstOpen: Boolean) {
        this.firstOpen.value = firstOpen
    }

    enum class StatusMessage {
        NONE,
        SUCCESS,
        ERROR
    }
    enum class AdStatus {
        UNKNOWN,
        PERSONALIZED_ADS,
        NON_PERSONALIZED_ADS
    }

}
