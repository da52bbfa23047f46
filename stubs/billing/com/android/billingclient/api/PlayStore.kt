/*
 * STAND-IN for the Play Store behind the Google Play Billing stand-in (BillingClient.kt): a product
 * catalog and the user's purchases, held in memory and empty by default. It answers unpaid: only a
 * test's own call adds purchases or makes the next purchase flow complete.
 */
package com.android.billingclient.api

import org.json.JSONArray
import org.json.JSONObject

object PlayStore {
    private val catalog = mutableListOf<SkuDetails>()
    private val active = mutableMapOf<String, MutableList<Purchase>>()
    private val history = mutableMapOf<String, MutableList<Purchase>>()
    private var nextPurchaseToken: String? = null

    /** Adds a catalog entry: SKU details as JSON, read back by SkuDetails(json). */
    @Synchronized
    fun addSkuDetails(json: String) {
        catalog += SkuDetails(json)
    }

    /** Adds a purchase of the given type; an inactive one (expired, consumed) is in the history only. */
    @Synchronized
    fun addPurchase(skuType: String, purchase: Purchase, isActive: Boolean = true) {
        history.getOrPut(skuType) { mutableListOf() } += purchase
        if (isActive) active.getOrPut(skuType) { mutableListOf() } += purchase
    }

    /** The next purchase flow completes: the user pays, and the purchase gets this token. */
    @Synchronized
    fun completeNextPurchase(purchaseToken: String) {
        nextPurchaseToken = purchaseToken
    }

    @Synchronized
    fun reset() {
        catalog.clear()
        active.clear()
        history.clear()
        nextPurchaseToken = null
    }

    @Synchronized
    fun skuDetails(skuType: String, skus: List<String>) =
        catalog.filter { it.type == skuType && it.sku in skus }.toMutableList()

    @Synchronized
    fun purchases(skuType: String) = active[skuType].orEmpty().toMutableList()

    @Synchronized
    fun history(skuType: String) =
        history[skuType].orEmpty().map { PurchaseHistoryRecord(it.originalJson, it.signature) }.toMutableList()

    /**
     * Ends a purchase flow: null when the user does not pay. A paid upgrade replaces the active
     * purchase that holds the old token.
     */
    @Synchronized
    internal fun completeFlow(skuDetails: SkuDetails, oldPurchaseToken: String?): Purchase? {
        val token = nextPurchaseToken ?: return null
        nextPurchaseToken = null
        val json = JSONObject()
            .put("orderId", "GPA.$token")
            .put("purchaseToken", token)
            .put("skus", JSONArray(listOf(skuDetails.sku)))
            .put("purchaseTime", System.currentTimeMillis())
            .put("quantity", 1)
            .put("purchaseState", 1)
            .put("autoRenewing", skuDetails.type == "subs")
        if (oldPurchaseToken != null) active.values.forEach { list -> list.removeAll { it.purchaseToken == oldPurchaseToken } }
        return Purchase(json.toString(), "").also { addPurchase(skuDetails.type, it) }
    }
}
