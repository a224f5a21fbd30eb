/*
 * Shows a list of App entries as rows with the app name, its icon and chips describing its
 * dark-mode support. updateItems diffs the incoming list against the held one, swaps the contents
 * and dispatches the changes; onBindViewHolder then reads rows by position from that same list.
 * Tapping a row launches the app; the chips open explanatory dialogs or the app's instructions
 * website, and every launch goes through startActivityLogged.
 */
package systems.qualadex.darkmode.appList

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.safedk.android.utils.Logger
import systems.qualadex.darkmode.R

class RecyclerViewAdapter internal constructor(val context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val TAG = "RecyclerViewAdapter"

    private var recyclerView: RecyclerView? = null
    private var data: MutableList<App> = ArrayList()
    private var lastAnimatedPosition = -1

    fun updateItems(recyclerView: RecyclerView, newApps: List<App>) {
        this.recyclerView = recyclerView
        // calculateDiff finishes before data is cleared, because the callback is handed the same
        // list object that is cleared and refilled next.
        val result = DiffUtil.calculateDiff(AppListDiffCallback(data, newApps))
        data.clear()
        data.addAll(newApps)
        // Dispatch happens only after data holds the new list, so the change notifications agree
        // with getItemCount.
        result.dispatchUpdatesTo(this)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val mInflater = LayoutInflater.from(context)
        // The view is inflated with attachToRoot false because RecyclerView attaches row views
        // itself.
        val view = mInflater.inflate(R.layout.app_item, parent, false) as ViewGroup
        return ItemHolder(view)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val app = data[position]
        (holder as ItemHolder).nameView.text = app.appName
        // getApplicationIcon throws if the package is no longer installed.
        holder.iconView.setImageDrawable(context.packageManager.getApplicationIcon(app.packageName))

        holder.itemView.setOnClickListener {
            // This is null for a package with no launcher activity; startActivityLogged then skips
            // it, so the tap does nothing.
            val launchIntent = context.packageManager.getLaunchIntentForPackage(app.packageName)
            startActivityLogged(context, launchIntent)
        }

        holder.supportedChip.setOnClickListener {
            MaterialAlertDialogBuilder(context)
                .setTitle(R.string.chip_supported)
                .setMessage(context.getString(R.string.xyz_supports_night_mode, app.appName))
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }

        holder.actionRequiredChip.setOnClickListener {
            MaterialAlertDialogBuilder(context)
                .setTitle(R.string.chip_action_required)
                .setMessage(context.getString(R.string.xyz_supports_night_mode_in_settings, app.appName))
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }

        // Holders are recycled, so every branch sets all three chips' visibility to clear state
        // left by an earlier row.
        when (app.type) {
            // supported
            AppType.AUTO -> {
                holder.supportedChip.visibility = View.VISIBLE
                holder.actionRequiredChip.visibility = View.GONE
                holder.readInstructionsChip.visibility = View.GONE
            }
            // action_required
            AppType.MANUAL -> {
                holder.supportedChip.visibility = View.GONE
                // Without a website the plain action-required chip shows; with one, the
                // read-instructions chip shows instead and opens the site.
                if (app.website == null) {
                    holder.actionRequiredChip.visibility = View.VISIBLE
                    holder.readInstructionsChip.visibility = View.GONE
                } else {
                    holder.actionRequiredChip.visibility = View.GONE
                    holder.readInstructionsChip.visibility = View.VISIBLE
                    // The listener is only set in this branch; the other branches hide this chip,
                    // so a stale listener from a recycled row cannot be tapped.
                    holder.readInstructionsChip.setOnClickListener {
                        val browserIntent =
                            Intent(Intent.ACTION_VIEW, Uri.parse(app.website))
                        startActivityLogged(context, browserIntent)
                    }
                }
            }
            else -> {
                holder.supportedChip.visibility = View.GONE
                holder.actionRequiredChip.visibility = View.GONE
                holder.readInstructionsChip.visibility = View.GONE
            }
        }
    }

    companion object {
        // Starts the activity, skipping a null intent.
        @JvmStatic
        fun startActivityLogged(context: Context, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            context.startActivity(intent)
        }
    }

}
