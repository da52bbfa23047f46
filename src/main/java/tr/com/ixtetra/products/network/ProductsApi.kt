/*
 * Contract for fetching every product, reporting the outcome through failure or response
 * callbacks.
 */
package tr.com.ixtetra.products.network

import tr.com.ixtetra.core.network.Api

interface ProductsApi: Api {

    fun getAll(onFailure: (Exception) -> Unit, onResponse: (Array<ProductInfoDto>?) -> Unit)
}
