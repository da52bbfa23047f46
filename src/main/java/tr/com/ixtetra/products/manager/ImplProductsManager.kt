/*
 * Builds and caches a list of store products from a remote product list. fetchProducts keeps the
 * API entries for the Android platform that have a non-blank id, queries details for those ids as
 * subscriptions and then as in-app items, and stores both results together. The filtering
 * getProducts overloads answer from that cache, or run a fetch first and filter in its completion.
 */
package tr.com.ixtetra.products.manager

import tr.com.ixtetra.core.billing.ProductInformationProvider
import tr.com.ixtetra.core.billing.ProductType
import tr.com.ixtetra.core.billing.RevXProduct
import tr.com.ixtetra.core.logging.Logger
import tr.com.ixtetra.core.utils.getExceptionMessage
import tr.com.ixtetra.products.network.ProductPlatform
import tr.com.ixtetra.products.network.ProductsApi

class ImplProductsManager(
    private val productsApi: ProductsApi,
    private val productInformationProvider: ProductInformationProvider
) : ProductsManager {

    /**
     * Null until a fetch finishes. Every fetch path sets it, to an empty list on failure or when
     * no ids match, so any non-null value counts as loaded.
     */
    private var _products: List<RevXProduct>? = null

    /**
     * Never fetches, so it returns an empty list before the first fetch completes.
     */
    override fun getProducts(): List<RevXProduct> {
        return _products ?: emptyList()
    }

    override fun fetchProducts(onComplete: (() -> Unit)?) {
        productsApi.getAll(
            onFailure = { exception ->
                Logger.error(exception.getExceptionMessage(), exception)

                _products = emptyList()
                onComplete?.invoke()
            },
            onResponse = { response ->
                Logger.debug("fetchProducts response: ${response.contentToString()}")

                val filtered = (response ?: emptyArray())
                    .filter { it.platform == ProductPlatform.Android.text && !it.productId.isNullOrBlank() }
                    .map { it.productId!! }

                Logger.debug("fetchProducts filtered product ids: $filtered")

                if (filtered.isEmpty()) {
                    _products = emptyList()
                    onComplete?.invoke()

                } else {
                    // The in-app query starts only inside the subscription callback. The results
                    // join in subscription-then-in-app order, and onComplete runs after both have
                    // answered. Both queries get the same ids.
                    productInformationProvider.queryProductDetails(
                        productIds = filtered,
                        type = ProductType.Subs,
                        callback = { subscriptionResults ->
                            productInformationProvider.queryProductDetails(
                                productIds = filtered,
                                type = ProductType.InApp,
                                callback = { inAppResults ->
                                    val allProducts = subscriptionResults + inAppResults

                                    Logger.debug("All products: $allProducts")

                                    _products = allProducts

                                    onComplete?.invoke()
                                }
                            )
                        }
                    )
                }
            }
        )
    }

    override fun getProducts(type: ProductType, onResponse: (List<RevXProduct>) -> Unit) {
        // A non-null cache answers at once, even an empty one left by a failed fetch. Only a null
        // cache triggers fetchProducts, whose completion filters the newly stored list.
        _products?.let {
            onResponse(it.filter { product -> product.type == type })
        } ?: fetchProducts {
            onResponse(_products?.filter { product -> product.type == type }
                ?: emptyList())
        }
    }

    /**
     * Same cache-or-fetch flow as the type overload; an empty productIds list yields an empty
     * result.
     */
    override fun getProducts(productIds: List<String>, onResponse: (List<RevXProduct>) -> Unit) {
        _products?.let {
            onResponse(it.filter { product -> product.productId in productIds })
        } ?: fetchProducts {
            onResponse(_products?.filter { product -> product.productId in productIds }
                ?: emptyList())
        }
    }

}
