/*
 * Holds one installed app's package, label and version, plus listing details copied from a
 * ListedApp by merge once the app matches a listing.
 */
package systems.qualadex.darkmode.appList

data class App(
    val packageName: String,
    var appName: String,
    var versionCode: Long,
    var type: AppType? = null,
    var website: String? = null,
    var minAndroid: Int? = null,
    var maxAndroid: Int? = null,
    var minVersionCode: Long? = null,
    var maxVersionCode: Long? = null
) {

    /**
     * Overwrites every listing field from the ListedApp; package, label and version code are kept.
     */
    fun merge(listedApp: ListedApp) {
        website = listedApp.website
        type = listedApp.type
        minAndroid = listedApp.minAndroid
        maxAndroid = listedApp.maxAndroid
        minVersionCode = listedApp.minVersionCode
        maxVersionCode = listedApp.maxVersionCode
    }

}
