/*
 * Product entry within a purchase; only productId is required, and the other fields default to
 * null.
 */
package tr.com.ixtetra.transactions.network

import java.io.Serializable

data class ProductInformation(
    val productId: String,
    val period: String? = null,
    val price: Double? = null,
    val currency: String? = null
) : Serializable
