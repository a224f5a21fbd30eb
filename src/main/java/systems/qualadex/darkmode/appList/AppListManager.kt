/*
 * Builds the list of apps to show. The bundled raw JSON listing is parsed into ListedApp entries.
 * Each launcher app on the device is then matched to the first listing whose version and Android
 * ranges fit, merged, and posted. getList re-reads and re-parses the resource on every call.
 * fillInstalledApps makes blocking package queries and reports only through the two LiveData it
 * receives, using postValue so it can run off the main thread.
 */
package systems.qualadex.darkmode.appList

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.MutableLiveData
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import org.json.JSONArray
import org.json.JSONException
import systems.qualadex.darkmode.R

object AppListManager {
    private const val TAG = "AppList"
    /**
     * Entries without a string "package" or a valid "type" are logged and skipped. The other
     * fields are optional and keep their defaults when absent or not convertible.
     */
    fun getList(context: Context): List<ListedApp> {
        val list = mutableListOf<ListedApp>()
        for (app in getJsonList(context)) {
            val packageName = try {
                app.getString("package")
            } catch (e: JSONException) {
                Log.e(TAG, "Skipping element from json -> package not found:\n" + app)
                continue
            } catch (e: IllegalArgumentException) {
                Log.e(TAG, "Skipping element from json -> package not valid:\n" + app)
                continue
            }

            val type = try {
                val typeString = app.getString("type")
                try {
                    // Case-sensitive: "MANUAL" parses, but "manual" throws and the entry is
                    // skipped.
                    AppType.valueOf(typeString)
                } catch (e: IllegalArgumentException) {
                    Log.e(TAG, "Skipping $packageName -> \"type\": \"$typeString\" in json not valid")
                    continue
                }
            } catch (e: JSONException) {
                Log.e(TAG, "Skipping $packageName -> required attribute 'type' not found  in json ")
                continue
            }
            val listedApp = ListedApp(packageName = packageName, type = type)
            try {
                listedApp.website = app.getString("website")
            } catch (e: JSONException) {
                // ignore, is optional anyway
            }
            try {
                listedApp.minAndroid = app.getInt("min_android")
            } catch (e: JSONException) {
                // ignore, is optional anyway
            }
            try {
                listedApp.maxAndroid = app.getInt("max_android")
            } catch (e: JSONException) {
                // ignore, is optional anyway
            }
            try {
                listedApp.minVersionCode = app.getLong("min_version_code")
            } catch (e: JSONException) {
                // ignore, is optional anyway
            }
            try {
                listedApp.maxVersionCode = app.getLong("max_version_code")
            } catch (e: JSONException) {
                // ignore, is optional anyway
            }
            list.add(listedApp)
        }

        return list
    }

    private fun getJsonList(context: Context): JSONArray {
        val inputStream = context.resources.openRawResource(
            R.raw.app_list
        )

        return try {
            val reader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
            val json = StringBuilder()
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                json.append(line)
            }
            // Lines are joined without separators. An unreadable or malformed file yields an empty
            // array, so getList returns no entries and no app is shown.
            JSONArray(json.toString())
        } catch (e: IOException) {
            JSONArray()
        } catch (e: JSONException) {
            JSONArray()
        } finally {
            inputStream.close()
        }
    }

    fun fillInstalledApps(context: Application, liveDataList: MutableLiveData<List<App>>, done: MutableLiveData<Boolean>) {
        val apps = mutableListOf<App>()

        val listedApps = AppListManager.getList(context)
        val mainIntent = Intent(Intent.ACTION_MAIN, null)
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER)
        // Only apps with a launcher activity are considered, and an app with several such
        // activities appears several times here.
        val allApps = context.packageManager.queryIntentActivities(mainIntent, 0)

        for (resolveInfo in allApps) {
            try {
                val packageName = resolveInfo.activityInfo.packageName
                val packageInfo: PackageInfo =
                    context.packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
                val appName = packageInfo.applicationInfo.loadLabel(context.packageManager).toString()
                val versionCode = PackageInfoCompat.getLongVersionCode(packageInfo)
                val app = App(
                    packageName = packageName,
                    appName = appName,
                    versionCode = versionCode
                )

                // The first match wins and all bounds are inclusive. With entries 100..110 and
                // 111..200 for one package, installed version 120 picks the second; version 99
                // matches neither and the app is left out.
                val appListed = listedApps.firstOrNull {
                    app.packageName == it.packageName &&
                            app.versionCode >= it.minVersionCode &&
                            app.versionCode <= it.maxVersionCode &&
                            Build.VERSION.SDK_INT >= it.minAndroid &&
                            Build.VERSION.SDK_INT <= it.maxAndroid
                }
                if (appListed != null) {
                    app.merge(appListed)
                    // App is a data class, so a repeat from another launcher activity equals the
                    // one already added and is skipped.
                    if (!apps.contains(app)) {
                        apps.add(app)
                        // Posts a copy after each addition, so observers see the list grow and
                        // never hold the list still being filled. postValue can drop intermediate
                        // values that arrive before the main thread runs.
                        liveDataList.postValue(apps.toList())
                    }
                }

            } catch (e: Exception) {
                Log.e("Exception", e.toString())
            }
        }
        // Sent even when nothing matched, so observers can tell an empty result from one still
        // loading.
        done.postValue(true)
    }

}
