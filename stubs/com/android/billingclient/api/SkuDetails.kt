// Stand-in for the Play billing client (billing service, not served): a product's details, kept as
// the JSON they are made from.
package com.android.billingclient.api

import org.json.JSONObject

class SkuDetails(val originalJson: String) {
    private val json = JSONObject(originalJson)
    val sku: String = json.getString("productId")
    val price: String = json.getString("price")

    companion object {
        internal fun of(sku: String, type: String, price: String) = SkuDetails(
            JSONObject().put("productId", sku).put("type", type).put("price", price).toString()
        )
    }
}
