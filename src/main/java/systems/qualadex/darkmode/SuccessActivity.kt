/*
 * Shows a confirmation screen whose three buttons each open another screen. onCreate inflates the
 * layout, installs the toolbar and gives each button its own ActionClickListener carrying a fixed
 * integer code. On a click, the listener maps that code to an Intent and hands it to
 * startActivityLogged, which writes a log line and then starts it.
 */
package systems.qualadex.darkmode

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton

import com.safedk.android.utils.Logger

import systems.qualadex.darkmode.appList.SupportedAppsActivity

class SuccessActivity : AppThemeActivity() {
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_success)

        setSupportActionBar(findViewById<MaterialToolbar>(R.id.toolbar))
        // The toolbar stays as the action bar but shows no title text.
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // The codes 0, 1 and 2 must match the branches in ActionClickListener.onClick.
        findViewById<MaterialButton>(R.id.how_dark_mode_works_button).setOnClickListener(
            ActionClickListener(
                this,
                0
            )
        )
        findViewById<MaterialButton>(R.id.supported_apps_button).setOnClickListener(
            ActionClickListener(
                this,
                1
            )
        )
        findViewById<MaterialButton>(R.id.open_faq_button).setOnClickListener(
            ActionClickListener(
                this,
                2
            )
        )
    }

    /**
     * Holds the activity as the launch context, so one class serves all three buttons, told apart
     * only by the code.
     */
    internal class ActionClickListener(
        private val activity: SuccessActivity,
        private val action: Int
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            when (action) {
                0 -> startActivityLogged(
                    activity,
                    Intent(
                        activity,
                        ErrorActivity::class.java
                    )
                )

                1 -> startActivityLogged(
                    activity,
                    Intent(
                        activity,
                        SupportedAppsActivity::class.java
                    )
                )

                // An implicit view intent, so the system picks whichever installed app handles the
                // web link.
                2 -> startActivityLogged(
                    activity,
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://darkmode.example/en-US/faq.html")
                    )
                )

                else -> throw NullPointerException()
            }
        }

        companion object {
            // Logs the call and starts the activity, skipping a null intent
            @JvmStatic
            fun startActivityLogged(activity: Activity, intent: Intent?) {
                // The log line is written before the null check, so it appears even when no
                // activity starts.
                Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V")
                if (intent == null) {
                    return
                }
                activity.startActivity(intent)
            }
        }
    }
}
