/*
 * STAND-IN for Google Play Billing (com.android.billingclient:billing), which only talks to the Play
 * Store app on a device. It holds just the classes and members that Revenuex calls, and answers them
 * from the in-memory store in PlayStore.kt. Setup finishes on the main looper after startConnection
 * returns; queries answer on the calling thread; a purchase flow ends on the main looper.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

class BillingResult(val responseCode: Int, val debugMessage: String = "")

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?)
}

fun interface PurchaseHistoryResponseListener {
    fun onPurchaseHistoryResponse(billingResult: BillingResult, records: MutableList<PurchaseHistoryRecord>?)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: MutableList<Purchase>)
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {

    object BillingResponseCode {
        const val FEATURE_NOT_SUPPORTED = -2
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        /**
         * Does nothing here, and build does not check it, whereas the Play Billing library's build
         * throws unless enablePendingPurchases was called.
         */
        fun enablePendingPurchases() = this
        fun build() = BillingClient(requireNotNull(listener) { "Please provide a valid listener" })
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }

    private val handler = Handler(Looper.getMainLooper())

    @Volatile
    var isReady = false
        private set

    /**
     * Setup always succeeds here, posted to the main looper, and onBillingServiceDisconnected is
     * never called; the library binds to the Play Store service and can report other codes or a
     * disconnect.
     */
    fun startConnection(listener: BillingClientStateListener) {
        handler.post {
            isReady = true
            listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
        }
    }

    /**
     * Answers on the calling thread before returning, unlike the library, which answers after the
     * call has returned; the two purchase queries below do the same.
     */
    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        if (!isReady) return listener.onSkuDetailsResponse(disconnected(), null)
        listener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK), PlayStore.skuDetails(params.skuType, params.skusList))
    }

    fun queryPurchaseHistoryAsync(skuType: String, listener: PurchaseHistoryResponseListener) {
        if (!isReady) return listener.onPurchaseHistoryResponse(disconnected(), null)
        listener.onPurchaseHistoryResponse(BillingResult(BillingResponseCode.OK), PlayStore.history(skuType))
    }

    fun queryPurchasesAsync(skuType: String, listener: PurchasesResponseListener) {
        if (!isReady) return listener.onQueryPurchasesResponse(disconnected(), mutableListOf())
        listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), PlayStore.purchases(skuType))
    }

    /**
     * The flow ends with USER_CANCELED unless a test's own call to PlayStore.completeNextPurchase
     * said that the user pays.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        // No purchase screen is shown and the activity is unused, whereas the library shows Play's
        // purchase UI over that activity.
        if (!isReady) return disconnected()
        val purchase = PlayStore.completeFlow(params.skuDetails, params.subscriptionUpdateParams?.oldSkuPurchaseToken)
        handler.post {
            if (purchase == null) {
                listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED, "The user canceled"), null)
            } else {
                listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), mutableListOf(purchase))
            }
        }
        return BillingResult(BillingResponseCode.OK)
    }

    private fun disconnected() = BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Setup has not finished")
}

class SkuDetailsParams private constructor(val skuType: String, val skusList: List<String>) {
    class Builder internal constructor() {
        private var type = ""
        private var skus = listOf<String>()
        fun setType(type: String) = apply { this.type = type }
        fun setSkusList(skus: List<String>) = apply { this.skus = skus }
        fun build() = SkuDetailsParams(type, skus)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(
    val skuDetails: SkuDetails,
    val subscriptionUpdateParams: SubscriptionUpdateParams?
) {
    class SubscriptionUpdateParams private constructor(val oldSkuPurchaseToken: String?) {
        class Builder internal constructor() {
            private var token: String? = null
            fun setOldSkuPurchaseToken(token: String) = apply { this.token = token }
            fun build() = SubscriptionUpdateParams(token)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var skuDetails: SkuDetails? = null
        private var updateParams: SubscriptionUpdateParams? = null
        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }
        fun setSubscriptionUpdateParams(params: SubscriptionUpdateParams) = apply { updateParams = params }
        fun build() = BillingFlowParams(requireNotNull(skuDetails) { "SkuDetails must be set" }, updateParams)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

/**
 * Read from JSON whose keys are these property names.
 */
class SkuDetails(val originalJson: String) {
    private val json = JSONObject(originalJson)
    val sku: String = json.getString("sku")
    val type: String = json.getString("type")
    val title: String = json.optString("title")
    val description: String = json.optString("description")
    val price: String = json.optString("price")
    val priceAmountMicros: Long = json.optLong("priceAmountMicros")
    val priceCurrencyCode: String = json.optString("priceCurrencyCode")
    val freeTrialPeriod: String = json.optString("freeTrialPeriod")
    val subscriptionPeriod: String = json.optString("subscriptionPeriod")
    val originalPrice: String = json.optString("originalPrice", price)
    val originalPriceAmountMicros: Long = json.optLong("originalPriceAmountMicros", priceAmountMicros)
    val introductoryPrice: String = json.optString("introductoryPrice")
    val introductoryPriceAmountMicros: Long = json.optLong("introductoryPriceAmountMicros")
    val introductoryPricePeriod: String = json.optString("introductoryPricePeriod")
    val introductoryPriceCycles: Int = json.optInt("introductoryPriceCycles")
    val iconUrl: String = json.optString("iconUrl")
}

/**
 * Read from JSON whose keys are these property names; skus is a JSON array.
 */
open class PurchaseHistoryRecord(val originalJson: String, val signature: String) {
    protected val json = JSONObject(originalJson)
    val purchaseToken: String = json.getString("purchaseToken")
    val developerPayload: String = json.optString("developerPayload")
    val purchaseTime: Long = json.optLong("purchaseTime")
    val quantity: Int = json.optInt("quantity", 1)
    val skus: ArrayList<String> = json.getJSONArray("skus").let { array ->
        ArrayList((0 until array.length()).map { array.getString(it) })
    }
}

class Purchase(originalJson: String, signature: String) : PurchaseHistoryRecord(originalJson, signature) {
    val orderId: String = json.optString("orderId")
    val purchaseState: Int = json.optInt("purchaseState", 1)
    val isAcknowledged: Boolean = json.optBoolean("acknowledged")
    val isAutoRenewing: Boolean = json.optBoolean("autoRenewing")
}
