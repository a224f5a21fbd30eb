// Stand-in for the Play billing client (billing service, not served): a purchase of one product.
package com.android.billingclient.api

class Purchase(sku: String, val purchaseToken: String) {
    object PurchaseState {
        const val PURCHASED = 1
    }

    val skus = arrayListOf(sku)
    val purchaseState = PurchaseState.PURCHASED
    var isAcknowledged = false
        internal set

    class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>?) {
        val responseCode get() = billingResult.responseCode
    }
}
