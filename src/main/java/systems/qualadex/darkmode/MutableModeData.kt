/*
 * Exposes the current dark-mode Mode as LiveData, kept in step with the integer stored under
 * NightModeManager.CURRENT_MODE_KEY in the default shared preferences. initPreference must run
 * before the object becomes active, because every read and the listener registration go through
 * the nullable preference field. While active, a preference listener pushes each change of that
 * key to observers. getValue() re-reads the key on each call. getValue(context) treats the system
 * UiModeManager as the source and writes its value back to the key. setValue(context, …) switches
 * the system mode through NightModeManager and then updates the held value.
 */
package systems.qualadex.darkmode

import android.app.UiModeManager
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import androidx.preference.PreferenceManager
import systems.qualadex.darkmode.Mode.AUTO_MODE
import systems.qualadex.darkmode.Mode.DAY_MODE
import systems.qualadex.darkmode.Mode.NIGHT_MODE
import systems.qualadex.darkmode.Mode.Companion.getModeFromId
import systems.qualadex.darkmode.NightModeManager.ChangeStatus

class MutableModeData : LiveData<Mode>() {

    /**
     * Stays null until initPreference runs; until then every read here uses the safe call and
     * hands null to getModeFromId.
     */
    private var defaultPreference: SharedPreferences? = null

    /**
     * Reacts only to CURRENT_MODE_KEY; writes made by NightModeManager's activate methods or by
     * getValue(context) arrive here while the LiveData is active.
     */
    private val mListener: SharedPreferences.OnSharedPreferenceChangeListener =
        SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
            when (key) {
                NightModeManager.CURRENT_MODE_KEY -> {
                    val current = sharedPreferences.getInt(
                        NightModeManager.CURRENT_MODE_KEY, Mode.DEFAULT_MODE.id
                    )
                    value = getModeFromId(current)
                }
            }
        }

    /**
     * The first context given fixes the preference instance for this object's lifetime; later
     * calls change nothing.
     */
    fun initPreference(context: Context) {
        if (defaultPreference == null) {
            defaultPreference = PreferenceManager.getDefaultSharedPreferences(context)
        }
    }

    override fun onActive() {
        super.onActive()
        // Reads the stored mode before registering, so observers get the current value even if the
        // key changed while nothing was observing.
        val current = defaultPreference?.getInt(
            NightModeManager.CURRENT_MODE_KEY, Mode.DEFAULT_MODE.id
        )
        value = getModeFromId(current)

        defaultPreference?.registerOnSharedPreferenceChangeListener(mListener)
    }

    override fun onInactive() {
        super.onInactive()
        defaultPreference?.unregisterOnSharedPreferenceChangeListener(mListener)
    }

    /**
     * Every read of value, including the one inside setValue(context, mode), re-syncs from
     * preferences and notifies observers when the stored key differs from the held value. Because
     * it calls setValue, it must run on the main thread, as LiveData requires.
     */
    override fun getValue(): Mode {
        val currentValue = super.getValue() ?: Mode.DEFAULT_MODE
        val currentModeFromService =
            getModeFromId(
                defaultPreference?.getInt(
                    NightModeManager.CURRENT_MODE_KEY, Mode.DEFAULT_MODE.id
                )
            )

        if (currentValue != currentModeFromService) super.setValue(currentModeFromService)

        return super.getValue() ?: Mode.DEFAULT_MODE
    }

    /**
     * The system night mode wins here: a stored key that differs is overwritten, which also fires
     * the listener if it is registered, and the held value is set to the system mode.
     */
    fun getValue(context: Context): Mode {
        initPreference(context)
        val uiManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager

        val currentValue = super.getValue() ?: Mode.DEFAULT_MODE

        val currentModeFromService = getModeFromId(uiManager.nightMode)


        if (currentModeFromService != getModeFromId(
                defaultPreference?.getInt(
                    NightModeManager.CURRENT_MODE_KEY, Mode.DEFAULT_MODE.id
                )
            )
        ) {
            defaultPreference?.edit()?.putInt(
                NightModeManager.CURRENT_MODE_KEY, currentModeFromService.id
            )?.apply()
        }


        if (currentModeFromService != currentValue) {
            super.setValue(currentModeFromService)
        }


        return super.getValue() ?: Mode.DEFAULT_MODE
    }

    /**
     * Sets the mode by its id
     *
     * @return the status of the change
     */

    fun setValue(context: Context, modeId: Int) = setValue(context, getModeFromId(modeId))

    fun setValue(context: Context, mode: Mode): ChangeStatus {
        val status = when (mode) {
            NIGHT_MODE -> NightModeManager.activateNightMode(context)
            DAY_MODE -> NightModeManager.activateDayMode(context)
            AUTO_MODE -> NightModeManager.activateAutoMode(context)
        }


        // value goes through the overriding getter, which syncs from preferences first. After
        // SUCCESS or FAIL the activate call has already written mode to the key, so this line
        // mainly acts when activation returned NOTHING and the stored key disagreed.
        if (value != mode) super.setValue(mode)
        return status
    }
}
