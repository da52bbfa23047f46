/*
 * Purchase payload that is serialized to JSON for validation; products defaults to an empty list.
 */
package tr.com.ixtetra.transactions.network

import java.io.Serializable

data class PurchaseInformation(
    val receiptData: String,
    val isSubscription: Boolean,
    val products: List<ProductInformation> = emptyList()
) : Serializable
