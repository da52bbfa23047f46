/*
 * Maps Play Billing history records, purchases and SKU details onto the RevX model classes by
 * copying each field across. For purchases and history records the caller supplies the product
 * type. For SKU details it is derived from the SKU's own type string.
 */
package tr.com.ixtetra.core.utils

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.SkuDetails
import tr.com.ixtetra.core.billing.ProductType
import tr.com.ixtetra.core.billing.RevXProduct
import tr.com.ixtetra.core.billing.RevXPurchase
import tr.com.ixtetra.core.billing.RevXPurchaseHistory
import tr.com.ixtetra.core.billing.toProductType

/**
 * The record carries no product type, so the caller passes it; developerPayload is stored under
 * the name payload.
 */
fun PurchaseHistoryRecord.toRevXPurchaseHistory(type: ProductType): RevXPurchaseHistory {
    return RevXPurchaseHistory(
        purchaseToken = purchaseToken,
        signature = signature,
        originalJson = originalJson,
        payload = developerPayload,
        type = type,
        purchaseTime = purchaseTime,
        quantity = quantity,
        productIds = skus
    )
}

/**
 * Unlike history records, this also copies orderId, acknowledgement, auto-renew and purchase
 * state.
 */
fun Purchase.toRevXPurchase(type: ProductType): RevXPurchase {
    return RevXPurchase(
        purchaseToken = purchaseToken,
        orderId = orderId,
        signature = signature,
        originalJson = originalJson,
        developerPayload = developerPayload,
        type = type,
        purchaseTime = purchaseTime,
        quantity = quantity,
        productIds = skus,
        isAcknowledged = isAcknowledged,
        isAutoRenewing = isAutoRenewing,
        purchaseState = purchaseState
    )
}

/**
 * Prices are kept both as formatted strings and as micro-unit amounts.
 */
fun SkuDetails.toRevXProduct(): RevXProduct {
    return RevXProduct(
        productId = sku,
        title = title,
        description = description,
        type = type.toProductType(),
        freeTrialPeriod = freeTrialPeriod,
        subscriptionPeriod = subscriptionPeriod,
        price = price,
        priceAmountMicros = priceAmountMicros,
        priceCurrencyCode = priceCurrencyCode,
        originalPrice = originalPrice,
        originalPriceAmountMicros = originalPriceAmountMicros,
        introductoryPrice = introductoryPrice,
        introductoryPriceAmountMicros = introductoryPriceAmountMicros,
        introductoryPricePeriod = introductoryPricePeriod,
        introductoryPriceCycles = introductoryPriceCycles,
        iconUrl = iconUrl,
        originalJson = originalJson
    )
}
