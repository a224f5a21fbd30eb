// Stand-in for the Play billing client (billing service, not served): a client of StandInStore,
// which answers unpaid unless a test's own call says otherwise.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    object SkuType {
        const val INAPP = "inapp"
    }

    class Builder(context: Context) {
        private var listener: PurchasesUpdatedListener? = null

        fun enablePendingPurchases() = this
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        /**
         * build here accepts a builder that never called enablePendingPurchases, which the Play
         * billing library rejects with an exception.
         */
        fun build() = BillingClient(listener!!)
    }

    private val main = Handler(Looper.getMainLooper())

    var isReady = false
        private set

    fun startConnection(stateListener: BillingClientStateListener) {
        // Ready at once, before the setup callback runs, unlike the Play billing library, which
        // becomes ready only once connected.
        isReady = true
        main.post { stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK)) }
    }

    fun queryPurchases(skuType: String) =
        Purchase.PurchasesResult(BillingResult(BillingResponseCode.OK), StandInStore.purchases.toList())

    fun querySkuDetailsAsync(params: SkuDetailsParams, responseListener: SkuDetailsResponseListener) {
        val details = params.skusList.mapNotNull { sku ->
            StandInStore.products[sku]?.let { price -> SkuDetails.of(sku, params.skuType, price) }
        }
        main.post { responseListener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK), details) }
    }

    /**
     * A product the store already holds is owned; another is paid for only where a test's own call
     * told the store to sell, and otherwise the user cancels.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        // The activity is ignored and no purchase screen opens: the outcome is chosen at once from
        // StandInStore and posted to the listener.
        val sku = params.skuDetails?.sku
        val result = if (StandInStore.purchases.any { sku in it.skus }) {
            BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item already owned") to null
        } else if (sku != null && StandInStore.sells) {
            val purchase = Purchase(sku, "token-$sku-${StandInStore.purchases.size}")
            StandInStore.purchases.add(purchase)
            BillingResult(BillingResponseCode.OK) to listOf(purchase)
        } else {
            BillingResult(BillingResponseCode.USER_CANCELED, "The user did not pay") to null
        }
        main.post { listener.onPurchasesUpdated(result.first, result.second) }
        return BillingResult(BillingResponseCode.OK)
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, responseListener: AcknowledgePurchaseResponseListener) {
        val purchase = StandInStore.purchases.firstOrNull { it.purchaseToken == params.purchaseToken }
        purchase?.isAcknowledged = true
        val code = if (purchase != null) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED
        main.post { responseListener.onAcknowledgePurchaseResponse(BillingResult(code)) }
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context) = Builder(context)
    }
}
