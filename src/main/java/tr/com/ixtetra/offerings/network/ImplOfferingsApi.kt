/*
 * Requests the offerings collection over HTTP and passes the parsed OfferingsDto to the caller's
 * callbacks after logging it. The base URL and the client-id header are built once from systemInfo
 * when the object is created. Each call then appends the get-offerings path to that base.
 */
package tr.com.ixtetra.offerings.network

import tr.com.ixtetra.core.Constants
import tr.com.ixtetra.core.SystemInfo
import tr.com.ixtetra.core.logging.Logger
import tr.com.ixtetra.core.network.HttpClient
import tr.com.ixtetra.core.utils.getConcatenatedUrl
import tr.com.ixtetra.core.utils.getExceptionMessage

internal class ImplOfferingsApi(
    override val systemInfo: SystemInfo,
    private val httpClient: HttpClient,
) : OfferingsApi {

    private val apiUrl = getConcatenatedUrl(systemInfo.rootUrl, Constants.OFFERINGS_API_URL)
    private val baseHeaders = mapOf(Constants.CLIENT_ID to systemInfo.clientId)

    override fun getOfferings(
        onFailure: (Exception) -> Unit,
        onResponse: (OfferingsDto?) -> Unit,
    ) {
        val getOfferingsUrl = getConcatenatedUrl(apiUrl, Constants.OFFERINGS_API_GET_OFFERINGS)
        // classType tells the client which type to parse the body into; the parsed value is passed
        // on unchanged, and the callback's nullable type lets callers receive null.
        httpClient.get(
            getOfferingsUrl,
            headers = baseHeaders,
            onFailure = { exception ->
                Logger.error(exception.getExceptionMessage(), exception)
                onFailure(exception)
            },
            onResponse = { response ->
                Logger.debug("OfferingsApi getOfferings server response: $response")
                onResponse(response)
            },
            classType = OfferingsDto::class.java
        )
    }
}
