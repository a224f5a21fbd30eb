/*
 * Provides a Quick Settings tile. For supporter-pack users it toggles night mode, and for everyone
 * else it opens the purchase screen. The tile shows as active only while the current mode is
 * night.
 */
package systems.qualadex.darkmode

import android.content.Intent
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import androidx.preference.PreferenceManager
import com.safedk.android.utils.Logger

class DarkModeTile : TileService() {
    override fun onClick() {
        super.onClick()
        if (PreferenceManager.getDefaultSharedPreferences(this)
            .getBoolean(getString(R.string.SUPPORTER_PACK_KEY), false)
        ) {
            // Supporter pack: toggle night mode directly
            NightModeManager.activate(this, NightModeManager.ACTION_TOGGLE)
            updateIconState(NightModeManager.getUIMode(this))
        } else {
            // Otherwise open the purchase screen
            val intent = Intent(this, PurchaseActivity::class.java)
            // This flag is needed because the activity is started from a service context, not from
            // an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            Logger.d("SafeDK-Special|SafeDK: Call> Lsystems/qualadex/darkmode/DarkModeTile;->startActivity(Landroid/content/Intent;)V")
            startActivity(intent)
        }
    }

    /**
     * Refreshes the tile state each time it becomes visible, so mode changes made elsewhere show
     * up.
     */
    override fun onStartListening() {
        super.onStartListening()
        updateIconState(NightModeManager.getUIMode(this))
    }

    private fun updateIconState(mode: Mode) {
        when (mode) {
            Mode.NIGHT_MODE -> qsTile.state = Tile.STATE_ACTIVE
            Mode.DAY_MODE -> qsTile.state = Tile.STATE_INACTIVE
            // Auto shows as inactive, the same as day. Any other mode keeps the previous state,
            // though updateTile still runs.
            Mode.AUTO_MODE -> qsTile.state = Tile.STATE_INACTIVE
            else -> {}
        }
        qsTile.updateTile()
    }
}
