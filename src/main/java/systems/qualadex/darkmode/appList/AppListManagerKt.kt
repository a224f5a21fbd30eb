/*
 * Lets a JSONArray be walked with a for loop, yielding each element as a JSONObject.
 */
@file:JvmName("AppListManagerKt")

package systems.qualadex.darkmode.appList

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

operator fun JSONArray.iterator(): Iterator<JSONObject> =
    JsonArrayIterator(this)

/**
 * Allows you to loop over Json arrays natively.
 */
private class JsonArrayIterator(private val array: JSONArray) : Iterator<JSONObject> {
    private var index: Int = -1

    // Probes the next slot without advancing. A past-the-end index or a non-object element both
    // end iteration, so elements after a non-object one are never reached.
    override fun hasNext(): Boolean = try {
        array.getJSONObject(index + 1)
        true
    } catch (e: JSONException) {
        false
    }

    override fun next(): JSONObject =
        array.getJSONObject(++index)
}
