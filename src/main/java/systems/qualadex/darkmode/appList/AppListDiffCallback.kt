/*
 * Tells DiffUtil how two app lists relate: rows are the same item when package names match, and
 * unchanged only when every App field is equal.
 */
package systems.qualadex.darkmode.appList

import androidx.recyclerview.widget.DiffUtil

class AppListDiffCallback(val oldApps: List<App>, val newApps: List<App>) : DiffUtil.Callback() {
    override fun getOldListSize(): Int {
        return oldApps.size
    }

    override fun getNewListSize(): Int {
        return newApps.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldApps[oldItemPosition].packageName == newApps[newItemPosition].packageName
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // Data-class equality, so a new label, version or merged listing value counts as a content
        // change.
        return oldApps[oldItemPosition] == newApps[newItemPosition]
    }
}
