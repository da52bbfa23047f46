/*
 * Fetches the full product list from the products endpoint under the configured root URL, using
 * the shared HTTP client. Each request sends the client id header, logs the outcome, then hands
 * the exception or the array (which may be null) to the caller's callback.
 */
package tr.com.ixtetra.products.network

import tr.com.ixtetra.core.Constants
import tr.com.ixtetra.core.SystemInfo
import tr.com.ixtetra.core.logging.Logger
import tr.com.ixtetra.core.network.HttpClient
import tr.com.ixtetra.core.utils.getConcatenatedUrl
import tr.com.ixtetra.core.utils.getExceptionMessage

internal class ImplProductsApi(override val systemInfo: SystemInfo, private val httpClient: HttpClient) : ProductsApi {

    private val apiUrl: String = getConcatenatedUrl(systemInfo.rootUrl, Constants.PRODUCTS_API_URL)

    private val baseHeaders: Map<String, String> = emptyMap()

    override fun getAll(
        onFailure: (Exception) -> Unit,
        onResponse: (Array<ProductInfoDto>?) -> Unit
    ) {
        val allProductsUrl = getConcatenatedUrl(apiUrl, Constants.PRODUCTS_API_ALL)
        // A fresh mutable copy of the empty base headers is made per call, so adding the client id
        // never alters the shared map. Each `also` logs, then passes the exception or array on
        // unchanged.
        httpClient.get(
            allProductsUrl,
            headers = baseHeaders.toMutableMap().also { it[Constants.CLIENT_ID] = systemInfo.clientId },
            onFailure = { onFailure(it.also { exception -> Logger.error(exception.getExceptionMessage(), exception) }) },
            onResponse = { response: Array<ProductInfoDto>? -> onResponse(response.also { _response ->
                Logger.debug("ProductsApi getAll server response: ${_response.contentToString()}")
            }) },
            classType = Array<ProductInfoDto>::class.java
        )
    }
}
