/*
 * Day, night and auto modes, each with a numeric id. getModeFromId maps an id back to its mode,
 * and null or unknown ids give DAY_MODE.
 */
package systems.qualadex.darkmode

@Suppress("unused")
enum class Mode(val id: Int) {
    NIGHT_MODE(2),
    DAY_MODE(1),
    AUTO_MODE(0);

    companion object {
        val DEFAULT_MODE = DAY_MODE

        fun getModeFromId(modeId: Int?): Mode {
            return when (modeId) {
                AUTO_MODE.id -> AUTO_MODE
                DAY_MODE.id -> DAY_MODE
                NIGHT_MODE.id -> NIGHT_MODE
                else -> DEFAULT_MODE
            }
        }
    }
}
