/*
 * A Serializable value that holds one purchase record, from its token and raw JSON to its quantity
 * and product ids.
 */
package tr.com.ixtetra.core.billing

import java.io.Serializable

data class RevXPurchaseHistory(
    val purchaseToken: String,
    val signature: String,
    val originalJson: String,
    val payload: String,
    val type: ProductType,
    val purchaseTime: Long,
    val quantity: Int,
    val productIds: List<String>
) : Serializable
