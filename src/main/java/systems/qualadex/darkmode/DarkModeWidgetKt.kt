/*
 * Action strings that the widget buttons broadcast and that NightModeManager receives via
 * onReceive.
 */
package systems.qualadex.darkmode

// Buttons
const val ACTION_DAY_MODE_ON = "ACTION_DAY_MODE_ON"
const val ACTION_AUTO_MODE_ON = "ACTION_AUTO_MODE_ON"
const val ACTION_NIGHT_MODE_ON = "ACTION_NIGHT_MODE_ON"
const val ACTION_NIGHT_TOGGLE = "ACTION_NIGHT_TOGGLE"
