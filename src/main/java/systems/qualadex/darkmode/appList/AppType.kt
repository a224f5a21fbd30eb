/*
 * Allowed values of the listing "type" field, matched case-sensitively.
 */
package systems.qualadex.darkmode.appList

enum class AppType {
    AUTO,
    MANUAL
}
