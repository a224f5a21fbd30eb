/*
 * Holds a list row's icon, name and three status chips, so an adapter can fill them when binding
 * an App.
 */
package systems.qualadex.darkmode.appList

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import systems.qualadex.darkmode.R

/**
 * Views are looked up once per holder, not on every bind. app_item holds every one of them.
 */
class ItemHolder(itemView: ViewGroup) : RecyclerView.ViewHolder(itemView) {
    var iconView: ImageView
    var nameView: TextView
    var supportedChip: Chip
    var actionRequiredChip: Chip
    var readInstructionsChip: Chip

    /**
     * The properties are non-null, so a missing id throws here at construction rather than later
     * during binding.
     */
    init {
        iconView = itemView.findViewById(R.id.iconView)
        nameView = itemView.findViewById(R.id.nameView)
        supportedChip = itemView.findViewById(R.id.supported_chip)
        actionRequiredChip = itemView.findViewById(R.id.action_required_chip)
        readInstructionsChip = itemView.findViewById(R.id.read_instructions_chip)
    }
}
