/*
 * Describes one listed package: its AppType, optional website, and Android and version-code
 * bounds, which are open by default.
 */
package systems.qualadex.darkmode.appList

data class ListedApp(
    val packageName: String,
    var type: AppType,
    var website: String? = null,
    var minAndroid: Int = 0,
    var maxAndroid: Int = Int.MAX_VALUE,
    var minVersionCode: Long = 0L,
    var maxVersionCode: Long = Long.MAX_VALUE
)
