// Stand-in for the Play store behind the billing client (billing service, not served). It offers
// nothing, holds no purchase and never sells: only a test's own call changes that.
package com.android.billingclient.api

object StandInStore {
    /** Product id to price. */
    val products = linkedMapOf<String, String>()
    val purchases = mutableListOf<Purchase>()
    var sells = false

    fun offer(sku: String, price: String) {
        products[sku] = price
    }

    fun reset() {
        products.clear()
        purchases.clear()
        sells = false
    }
}
