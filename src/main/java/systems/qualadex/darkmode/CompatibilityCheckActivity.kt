/*
 * Runs a step-by-step check of whether the device can switch to day, night and auto mode, showing
 * a spinner or a status icon for each mode. Each onStart waits, tries the first mode whose status
 * in the CompatibilityViewModel is still NOTHING, posts the result, and recreates the activity so
 * that the next onStart tests the next mode. The view model survives recreate(), so results build
 * up until all three are set and done is posted. Observers turn statuses into icon and spinner
 * visibility and, once done is posted, show the verdict text. onDestroy reapplies the mode read in
 * onCreate.
 */
package systems.qualadex.darkmode

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import com.safedk.android.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Activity for testing the devices compatibility with night mode.
 *
 * @property model the [CompatibilityViewModel] object
 * @property defaultMode the [Mode] object including the default mode set by the user on the device
 */
class CompatibilityCheckActivity : AppThemeActivity() {

    /**
     * Scoped to the activity through viewModels(), so the status LiveData values outlive each
     * recreate() and carry results into the next instance.
     */
    val model: CompatibilityViewModel by viewModels()
    /**
     * Assigned in onCreate and read in onDestroy, so onCreate must have run before destruction.
     */
    private lateinit var defaultMode: Mode

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_compatibility_check)

        setSupportActionBar(findViewById<MaterialToolbar>(R.id.toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // Opens ErrorActivity. The button is shown only when the check reports 0 or 1 supported
        // modes.
        findViewById<Button>(R.id.read_more_button).setOnClickListener {
            startActivityLogged(
                this, Intent(this, ErrorActivity::class.java))
        }

        // Reads the current mode before this instance switches anything, so onDestroy can reapply
        // it.
        defaultMode = NightModeManager.getMutableLiveDataMode().getValue(this)
    }

    /**
     * Returns the super result unchanged and uses this hook only to register LiveData observers
     * tied to the activity lifecycle.
     */
    override fun onCreateView(name: String, context: Context, attrs: AttributeSet): View? {
        val v = super.onCreateView(name, context, attrs)

        /**
         * a callback that updates the status icon of the given view and shows or hides the
         * progress bar of the given view
         * @param view the [ImageView] that shows the status icon ("success" or "fail")
         * @param progress the [ProgressBar] that indicates whether the process of setting the mode
         * is running
         * @param status the [NightModeManager.ChangeStatus] status
         */
        fun updateViewCallback(view: ImageView, progress: ProgressBar, status: NightModeManager.ChangeStatus) {
            // NOTHING means the mode is untested or in progress, so the spinner shows and the icon
            // hides. SUCCESS and FAIL hide the spinner and show a check mark or a warning.
            when (status) {
                NightModeManager.ChangeStatus.SUCCESS -> {
                    progress.visibility = View.GONE
                    view.setImageResource(R.drawable.ic_check_green_24dp)
                    view.visibility = View.VISIBLE
                }
                NightModeManager.ChangeStatus.FAIL -> {
                    progress.visibility = View.GONE
                    view.setImageResource(R.drawable.ic_warning_24dp)
                    view.visibility = View.VISIBLE
                }
                NightModeManager.ChangeStatus.NOTHING -> {
                    progress.visibility = View.VISIBLE
                    view.visibility = View.GONE
                }
            }
        }

        // Views are looked up on each emission rather than cached, so the current instance's views
        // are always used.
        model.nightModeStatusLiveData.observe(this) {
            val imageView = findViewById<ImageView>(R.id.night_mode_check_image)
            val progressBar = findViewById<ProgressBar>(R.id.night_mode_check_progress_bar)
            updateViewCallback(imageView, progressBar, it)
        }

        model.dayModeStatusLiveData.observe(this) {
            val imageView = findViewById<ImageView>(R.id.day_mode_check_image)
            val progressBar = findViewById<ProgressBar>(R.id.day_mode_check_progress_bar)
            updateViewCallback(imageView, progressBar, it)
        }

        model.autoModeStatusLiveData.observe(this) {
            val imageView = findViewById<ImageView>(R.id.auto_mode_check_image)
            val progressBar = findViewById<ProgressBar>(R.id.auto_mode_check_progress_bar)
            updateViewCallback(imageView, progressBar, it)
        }

        // Fires when onStart finds no status left at NOTHING, which means all three modes have
        // been tried.
        model.done.observe(this) {
            Log.e("Status", model.getSupportedModes().toString())
            // A value of 0 or 1 shows the not-supported text and the read-more button. A value of
            // 2 or 3 shows the supported text. Any other value leaves these views unchanged.
            when(model.getSupportedModes()) {
                0, 1 -> {
                    findViewById<TextView>(R.id.phone_supported_text).visibility = View.GONE
                    findViewById<TextView>(R.id.phone_not_supported_text).visibility = View.VISIBLE
                    findViewById<Button>(R.id.read_more_button).visibility = View.VISIBLE
                }
                2, 3 -> {
                    findViewById<TextView>(R.id.phone_supported_text).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.phone_not_supported_text).visibility = View.GONE
                    findViewById<Button>(R.id.read_more_button).visibility = View.GONE
                }
            }

            // Only true is posted in this activity, so the info layout is revealed once the check
            // completes.
            if (it) {
                findViewById<ScrollView>(R.id.info_layout).visibility = View.VISIBLE
            } else {
                findViewById<ScrollView>(R.id.info_layout).visibility = View.GONE
            }
        }

        return v
    }

    override fun onStart() {
        super.onStart()
        // Runs off the main thread and waits 1.5 seconds before switching modes.
        lifecycleScope.launch(Dispatchers.Default) {
            delay(1500)
            // Only one mode is tested per onStart, in the order day, night, auto. For example,
            // with day at SUCCESS and night at NOTHING, only night is tried this time.
            when {
                model.dayModeStatusLiveData.value == NightModeManager.ChangeStatus.NOTHING -> {
                    val status = NightModeManager.activateDayMode(this@CompatibilityCheckActivity)
                    // NOTHING from the switch is recorded as SUCCESS. This way the status always
                    // leaves NOTHING and the same mode is not tried again after the restart.
                    when(status) {
                        NightModeManager.ChangeStatus.SUCCESS -> model.dayModeStatusLiveData.postValue(NightModeManager.ChangeStatus.SUCCESS)
                        NightModeManager.ChangeStatus.NOTHING -> model.dayModeStatusLiveData.postValue(NightModeManager.ChangeStatus.SUCCESS)
                        NightModeManager.ChangeStatus.FAIL -> model.dayModeStatusLiveData.postValue(NightModeManager.ChangeStatus.FAIL)
                    }
                    // recreate() must run on the main thread. It restarts the activity with the
                    // new mode applied, and that restart triggers the next test.
                    withContext(Dispatchers.Main) {
                        recreate()
                    }
                }
                model.nightModeStatusLiveData.value == NightModeManager.ChangeStatus.NOTHING -> {
                    val status = NightModeManager.activateNightMode(this@CompatibilityCheckActivity)
                    when(status) {
                        NightModeManager.ChangeStatus.SUCCESS -> model.nightModeStatusLiveData.postValue(NightModeManager.ChangeStatus.SUCCESS)
                        NightModeManager.ChangeStatus.NOTHING -> model.nightModeStatusLiveData.postValue(NightModeManager.ChangeStatus.SUCCESS)
                        NightModeManager.ChangeStatus.FAIL -> model.nightModeStatusLiveData.postValue(NightModeManager.ChangeStatus.FAIL)
                    }
                    withContext(Dispatchers.Main) {
                        recreate()
                    }
                }
                model.autoModeStatusLiveData.value == NightModeManager.ChangeStatus.NOTHING -> {
                    val status = NightModeManager.activateAutoMode(this@CompatibilityCheckActivity)
                    when(status) {
                        NightModeManager.ChangeStatus.SUCCESS -> model.autoModeStatusLiveData.postValue(NightModeManager.ChangeStatus.SUCCESS)
                        NightModeManager.ChangeStatus.NOTHING -> model.autoModeStatusLiveData.postValue(NightModeManager.ChangeStatus.SUCCESS)
                        NightModeManager.ChangeStatus.FAIL -> model.autoModeStatusLiveData.postValue(NightModeManager.ChangeStatus.FAIL)
                    }
                    withContext(Dispatchers.Main) {
                        recreate()
                    }
                }
                else -> {
                    // All three statuses are set, so the verdict is published through done.
                    model.done.postValue(true)
                }
            }
        }
    }

    override fun onDestroy() {
        // This also runs on every recreate() during the check, reapplying the captured mode before
        // the next instance starts. Any other Mode value changes nothing.
        when (defaultMode) {
            Mode.DAY_MODE -> NightModeManager.activateDayMode(this)
            Mode.AUTO_MODE -> NightModeManager.activateAutoMode(this)
            Mode.NIGHT_MODE -> NightModeManager.activateNightMode(this)
            else -> null
        }
        super.onDestroy()
    }

    companion object {
        @JvmStatic
        fun startActivityLogged(activity: CompatibilityCheckActivity, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Lsystems/qualadex/darkmode/CompatibilityCheckActivity;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            activity.startActivity(intent)
        }
    }
}
