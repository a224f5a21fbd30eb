/*
 * Accent choices, each pairing the id stored in preferences with a label.
 */
package systems.qualadex.darkmode

enum class ColorAccent(val id: Int, val displayName: String) {
    RED(1, "Coral Red"),
    BLUE(2, "Dodger Blue"),
    GREEN(3, "Forrest Green")
}
