/*
 * Shows supporter-pack purchase options and records whether a pack is owned. onCreate starts
 * collecting PurchaseViewModel.state while the activity is started, switching which views are
 * visible, and then builds the billing client and connects. A successful connection runs
 * fetchPurchases and fetchDetails. Those two methods, the purchase listener and
 * acknowledgePurchase all push states into the view model. The view model's transitions decide
 * which updates stick: PURCHASED is final and LOADED cannot go back to LOADING. Ownership is
 * written by unlockSupporterPack as a boolean under SUPPORTER_PACK_KEY in two preference files.
 */
package systems.qualadex.darkmode

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RadioGroup
import android.widget.Toast

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.radiobutton.MaterialRadioButton
import com.google.android.material.textview.MaterialTextView

import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

import unnamed.SupporterItem.SUPPORTER_PACK_L
import unnamed.SupporterItem.SUPPORTER_PACK_M
import unnamed.SupporterItem.SUPPORTER_PACK_S

private const val LOG_TAG = "BILLING"

class PurchaseActivity : AppThemeActivity() {

    // Workflow (Init):
    // 1. Connect with billing client
    // 2. query purchases to see if they are acknowledged
    // 3. query details to update prices
    lateinit var viewModel: PurchaseViewModel

    /**
     * Assigned in initBillingClient before startBillingConnection uses it; the purchase listener
     * also reads it.
     */
    private lateinit var mBillingClient: BillingClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_purchase)

        setSupportActionBar(findViewById<MaterialToolbar>(R.id.toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // Scoped to the activity through ViewModelProvider, so the state outlives configuration
        // changes while onCreate reconnects billing each time.
        viewModel = ViewModelProvider(this).get(PurchaseViewModel::class.java)

        lifecycleScope.launch {
            // Collection stops below STARTED and restarts on return, and the StateFlow replays its
            // current value, so the views always match the latest state.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.state.collect {
                    Log.e("STATECHANGE", it.toString())
                    // Each branch sets all seven views, so no visibility from a previous state
                    // leaks through. LOADING hides everything, and LOADED shows the amount choices
                    // and the buy button.
                    when(it) {
                        PurchaseViewModel.State.LOADING -> {
                            findViewById<MaterialTextView>(R.id.thank_you_message).visibility = View.GONE
                            findViewById<MaterialTextView>(R.id.connection_error_message).visibility = View.GONE
                            findViewById<MaterialTextView>(R.id.choose_amount_message).visibility = View.GONE
                            findViewById<MaterialTextView>(R.id.one_time_payment).visibility = View.GONE
                            findViewById<RadioGroup>(R.id.buy_radio_group).visibility = View.GONE
                            findViewById<MaterialTextView>(R.id.same_content).visibility = View.GONE
                            findViewById<MaterialButton>(R.id.buy_button).visibility = View.GONE
                        }
                        PurchaseViewModel.State.LOADED -> {
                            findViewById<MaterialTextView>(R.id.thank_you_message).visibility = View.GONE
                            findViewById<MaterialTextView>(R.id.connection_error_message).visibility = View.GONE
                            findViewById<MaterialTextView>(R.id.choose_amount_message).visibility = View.VISIBLE
                            findViewById<MaterialTextView>(R.id.one_time_payment).visibility = View.VISIBLE
                            findViewById<RadioGroup>(R.id.buy_radio_group).visibility = View.VISIBLE
                            findViewById<MaterialTextView>(R.id.same_content).visibility = View.VISIBLE
                            findViewById<MaterialButton>(R.id.buy_button).visibility = View.VISIBLE
                        }
                        // PURCHASED shows only the thank-you message, and ERROR below shows only
                        // the connection error message.
                        PurchaseViewModel.State.PURCHASED -> {
                            findViewById<MaterialTextView>(R.id.thank_you_message).visibility = View.VISIBLE
                            findViewById<MaterialTextView>(R.id.connection_error_message).visibility = View.GONE
                            findViewById<MaterialTextView>(R.id.choose_amount_message).visibility = View.GONE
                            findViewById<MaterialTextView>(R.id.one_time_payment).visibility = View.GONE
                            findViewById<RadioGroup>(R.id.buy_radio_group).visibility = View.GONE
                            findViewById<MaterialTextView>(R.id.same_content).visibility = View.GONE
                            findViewById<MaterialButton>(R.id.buy_button).visibility = View.GONE
                        }

                        PurchaseViewModel.State.ERROR -> {
                            findViewById<MaterialTextView>(R.id.thank_you_message).visibility = View.GONE
                            findViewById<MaterialTextView>(R.id.connection_error_message).visibility = View.VISIBLE
                            findViewById<MaterialTextView>(R.id.choose_amount_message).visibility = View.GONE
                            findViewById<MaterialTextView>(R.id.one_time_payment).visibility = View.GONE
                            findViewById<RadioGroup>(R.id.buy_radio_group).visibility = View.GONE
                            findViewById<MaterialTextView>(R.id.same_content).visibility = View.GONE
                            findViewById<MaterialButton>(R.id.buy_button).visibility = View.GONE
                        }
                        else -> {}
                    }
                }
            }
        }

        // The client must exist before connecting, because the connection callbacks and the
        // listener both go through mBillingClient.
        initBillingClient()
        startBillingConnection()
    }

    /**
     * Handles purchase updates reported by the library, including those started by the buy button.
     */
    private fun initBillingClient() {
        mBillingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener { billingResult: BillingResult, list: List<Purchase>? ->
                Log.e("BILLING", "PurchaseResponseListener triggered (new purchases)")
                when (billingResult.responseCode) {
                    BillingClient.BillingResponseCode.OK -> {
                        // Each purchase is checked for a supporter SKU. The first match ends the
                        // whole listener through return@setListener, so later purchases in the
                        // list are not examined.
                        list?.forEach{
                            Log.e("BILLING", "SupporterItem is found: ${it.skus}")

                            // Only logged; processing carries on even when the client is not
                            // ready.
                            if (!mBillingClient.isReady) {
                                Log.e("BILLING", "BillingClient is NOT ready.")
                            }

                            // Check if its a supporter item
                            val sku = it.skus?.filter { sku -> sku == SUPPORTER_PACK_S.sku || sku == SUPPORTER_PACK_M.sku || sku == SUPPORTER_PACK_L.sku }
                            // An unacknowledged match goes to acknowledgePurchase, which unlocks
                            // only for the PURCHASED state and only after the acknowledgement
                            // succeeds; an acknowledged match unlocks at once.
                            if(sku?.isNotEmpty() == true) {
                                // One last check, valid if acknowledged -> otherwise acknowledge again.
                                if (!it.isAcknowledged) {
                                    acknowledgePurchase(it)
                                    return@setListener
                                }
                                unlockSupporterPack(true)
                                viewModel.setState(PurchaseViewModel.State.PURCHASED)
                                return@setListener
                            }
                        }
                    }
                    // The store reports that the item is owned, so the pack is unlocked without
                    // inspecting the list, and the toast shows the response code.
                    BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                        unlockSupporterPack(true)
                        viewModel.setState(PurchaseViewModel.State.PURCHASED)
                        Toast.makeText(this, "Item already owned ${billingResult.responseCode}", Toast.LENGTH_LONG).show()
                    }
                    else -> {
                        // Cancellations and other errors are only logged; the state is left
                        // unchanged.
                        Log.e("Purchase failed", "${billingResult.debugMessage} (${billingResult.responseCode})")
                    }
                }
            }
            .build()
    }

    private fun startBillingConnection() {
        mBillingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Only OK and BILLING_UNAVAILABLE are handled; any other setup result leaves the
                // state as it was.
                when (billingResult.responseCode) {
                    BillingClient.BillingResponseCode.OK -> {
                        Log.e("BILLING", "Connection Started -> Ok")

                        // Fetch purchases on startup
                        fetchPurchases()

                        // Show buy options
                        fetchDetails()
                    }
                    BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                        viewModel.setState(PurchaseViewModel.State.ERROR)
                    }
                }
            }

            // Only logs; no reconnect is attempted here.
            override fun onBillingServiceDisconnected() {
                Log.e("BILLING", "BillingService disconnected")
            }
        })
    }

    /**
     * Queries prices for the three supporter SKUs, labels the three radio buttons with them, and
     * wires the buy button to start a billing flow for the checked option.
     */
    private fun fetchDetails() {

        // Get information about the item on the play store
        val skuDetailsParams = SkuDetailsParams.newBuilder()
            .setSkusList(listOf(SUPPORTER_PACK_S.sku, SUPPORTER_PACK_M.sku, SUPPORTER_PACK_L.sku))
            .setType(BillingClient.SkuType.INAPP)
            .build()
        mBillingClient.querySkuDetailsAsync(skuDetailsParams) { billingResult, skuDetailsList ->
            when(billingResult.responseCode) {
                BillingClient.BillingResponseCode.OK -> {

                    Log.e("BILLING", "Query Sku Details Async -> Ok")

                    // Filled by the loop below and captured by the click listener, so the buy
                    // button always uses the details from the latest successful query.
                    var smallDetails: SkuDetails? = null
                    var mediumDetails: SkuDetails? = null
                    var largeDetails: SkuDetails? = null

                    // A non-empty result sets LOADED. The view model ignores this once PURCHASED,
                    // and it is a no-op if fetchPurchases already set LOADED.
                    if(skuDetailsList != null && skuDetailsList.size != 0) {
                        viewModel.setState(PurchaseViewModel.State.LOADED)

                        skuDetailsList.forEach {

                            // SKUs outside the three packs are skipped. A pack missing from the
                            // result keeps null details, and its button keeps its existing text.
                            when (it.sku) {
                                SUPPORTER_PACK_S.sku -> {
                                    smallDetails = it
                                    findViewById<MaterialRadioButton>(R.id.radioButton1).text =
                                        getString(R.string.buy_for, it.price)
                                }
                                SUPPORTER_PACK_M.sku -> {
                                    mediumDetails = it
                                    findViewById<MaterialRadioButton>(R.id.radioButton2).text =
                                        getString(R.string.buy_for, it.price)
                                }
                                SUPPORTER_PACK_L.sku -> {
                                    largeDetails = it
                                    findViewById<MaterialRadioButton>(R.id.radioButton3).text =
                                        getString(R.string.buy_for, it.price)
                                }
                            }
                        }

                        // Start payment
                        findViewById<MaterialButton>(R.id.buy_button).setOnClickListener {
                            val flowParams = BillingFlowParams.newBuilder()

                            // If no button is checked, or the checked pack's details are null, the
                            // builder is built without SKU details.
                            when (findViewById<RadioGroup>(R.id.buy_radio_group).checkedRadioButtonId) {
                                R.id.radioButton1 -> {
                                    smallDetails?.let {
                                        // Rebuilds the SkuDetails from its original JSON before
                                        // handing it to the flow.
                                        flowParams.setSkuDetails(SkuDetails(it.originalJson))
                                    }
                                }
                                R.id.radioButton2 -> {
                                    mediumDetails?.let {
                                        flowParams.setSkuDetails(SkuDetails(it.originalJson))
                                    }
                                }
                                R.id.radioButton3 -> {
                                    largeDetails?.let {
                                        flowParams.setSkuDetails(SkuDetails(it.originalJson))
                                    }
                                }
                            }

                            // this is the activity here, because the lambdas do not rebind it.
                            mBillingClient.launchBillingFlow(this, flowParams.build())
                        }
                    } else {
                        Log.e("BILLING", "No purchasable items found")
                        viewModel.setState(PurchaseViewModel.State.ERROR)
                    }
                }
                else -> {
                    Log.e("BILLING", " querySkuDetailsAsync -> Error: ${billingResult.debugMessage} (${billingResult.responseCode})")
                    viewModel.setState(PurchaseViewModel.State.ERROR)
                }
            }
        }
    }

    /**
     * Calls queryPurchases synchronously, once billing setup has reported OK.
     */
    private fun fetchPurchases() {
        val purchases = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP)
        when (purchases.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                Log.e("BILLING", "FETCH -> OK")
                var foundPurchasedItem = false
                // A null list changes nothing. An empty list, or one with only pending or
                // non-supporter purchases, clears the unlock and sets LOADED.
                purchases.purchasesList?.let {
                    it.forEach {
                        // filters out all the non-supporter-pack skus
                        if(it.skus.any { sku -> sku == SUPPORTER_PACK_S.sku || sku == SUPPORTER_PACK_M.sku || sku == SUPPORTER_PACK_L.sku }) {
                            // Acknowledgement is requested for every unacknowledged match, but
                            // acknowledgePurchase acts only on PURCHASED ones, and its
                            // asynchronous success may set PURCHASED again later.
                            if (!it.isAcknowledged) {
                                acknowledgePurchase(it)
                            }
                            if (it.purchaseState == Purchase.PurchaseState.PURCHASED) {
                                foundPurchasedItem = true
                            }
                        }
                    }
                    // Example: one PURCHASED pack plus one PENDING pack makes foundPurchasedItem
                    // true, so the pack is unlocked.
                    if (foundPurchasedItem) {
                        unlockSupporterPack(true)
                        viewModel.setState(PurchaseViewModel.State.PURCHASED)
                    } else {
                        unlockSupporterPack(false)
                        viewModel.setState(PurchaseViewModel.State.LOADED)
                    }
                }
            } else -> {
                // A failed query only logs, and the stored unlock flag keeps its previous value.
                Log.e("BILLING", "FETCH -> ERROR ${purchases.responseCode}")
            }
        }
    }

    /**
     * Only purchased, not yet acknowledged purchases are sent. Success unlocks and sets PURCHASED;
     * failure only logs, so the purchase stays unacknowledged and the next fetchPurchases or
     * listener call sends it again.
     */
    private fun acknowledgePurchase(purchase: Purchase) {
        Log.e("BILLING", "Acknowledge Purchase")

        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams) {
                if(it.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.e("BILLING", "Acknowledge Purchase")
                    unlockSupporterPack(true)

                    viewModel.setState(PurchaseViewModel.State.PURCHASED)
                } else {
                    Log.e("BILLING", "Error while acknowledging purchase: ${it.debugMessage} (${it.responseCode})")
                }
            }
        }
    }

    /**
     * Writes the same flag under SUPPORTER_PACK_KEY to the dark_mode_preferences file and to the
     * default preferences, using commit so both writes finish before returning; passing false
     * clears it in both.
     */
    private fun unlockSupporterPack(unlock: Boolean) {
        val supporterPackKey = getString(R.string.SUPPORTER_PACK_KEY)

        // Store local copy
        val sharedPreferences = getSharedPreferences("dark_mode_preferences", Context.MODE_PRIVATE) ?: return
        sharedPreferences.edit()?.let {
            it.putBoolean(supporterPackKey, unlock)
            it.commit()
        }
        // Store default copy
        PreferenceManager.getDefaultSharedPreferences(this)?.edit()?.let {
            it.putBoolean(supporterPackKey, unlock)
            it.commit()
        }
    }
}
