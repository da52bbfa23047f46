/*
 * Declares the product lookup contract: a synchronous read of the current list, a fetch with an
 * optional completion, and two filtered callback lookups.
 */
package tr.com.ixtetra.products.manager

import tr.com.ixtetra.core.billing.ProductType
import tr.com.ixtetra.core.billing.RevXProduct

interface ProductsManager {

    fun getProducts(): List<RevXProduct>

    fun fetchProducts(onComplete: (() -> Unit)? = null)

    /**
     * The type defaults to subscriptions, so callers that pass only onResponse get subscription
     * products.
     */
    fun getProducts(
        type: ProductType = ProductType.Subs,
        onResponse: (List<RevXProduct>) -> Unit
    )

    fun getProducts(
        productIds: List<String>,
        onResponse: (List<RevXProduct>) -> Unit,
    )

}
