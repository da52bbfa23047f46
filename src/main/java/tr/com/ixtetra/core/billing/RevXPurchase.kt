/*
 * Holds one purchase record as an immutable value; because it is Serializable, the ProductType
 * value and the productIds list instance it carries must also be serializable at runtime.
 */
package tr.com.ixtetra.core.billing

import java.io.Serializable

data class RevXPurchase(
    val purchaseToken: String,
    val orderId: String,
    val signature: String,
    val originalJson: String,
    val developerPayload: String,
    val type: ProductType,
    val purchaseTime: Long,
    val quantity: Int,
    val productIds: List<String>,
    val isAcknowledged: Boolean,
    val isAutoRenewing: Boolean,
    val purchaseState: Int
) : Serializable
