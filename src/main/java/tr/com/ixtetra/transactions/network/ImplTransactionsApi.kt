/*
 * Posts purchase details as JSON to the transactions validate endpoint and hands the outcome to
 * the caller's callbacks. The endpoint URL and a fixed header set come from SystemInfo when the
 * object is built. validate then serializes the PurchaseInformation with Gson and posts it through
 * HttpClient with those headers. It logs either the error or the raw response before forwarding
 * it.
 */
package tr.com.ixtetra.transactions.network

import com.google.gson.Gson
import tr.com.ixtetra.core.Constants
import tr.com.ixtetra.core.SystemInfo
import tr.com.ixtetra.core.logging.Logger
import tr.com.ixtetra.core.network.HttpClient
import tr.com.ixtetra.core.utils.getConcatenatedUrl
import tr.com.ixtetra.core.utils.getExceptionMessage

internal class ImplTransactionsApi(
    override val systemInfo: SystemInfo,
    private val httpClient: HttpClient
) : TransactionsApi {

    /**
     * Root URL and transactions path are joined once here, and validate appends its own segment to
     * this result.
     */
    private val apiUrl: String = getConcatenatedUrl(systemInfo.rootUrl, Constants.TRANSACTIONS_API_URL)

    /**
     * Built once at construction, so later changes to systemInfo are not sent; no value is null,
     * and sandbox goes as the text "true" or "false".
     */
    private val baseHeaders: Map<String, String> = mapOf(
        Pair(Constants.CLIENT_ID, systemInfo.clientId),
        Pair(Constants.USER_REVENUEX_ID, systemInfo.revenueXUserId),
        Pair(Constants.PLATFORM, systemInfo.platform),
        Pair(Constants.PLATFORM_VERSION, systemInfo.platformVersion),
        Pair(Constants.APPLICATION_VERSION, systemInfo.applicationVersion),
        Pair(Constants.DEVICE_NAME, systemInfo.deviceName),
        Pair(Constants.SANDBOX, systemInfo.isSandbox.toString()),
        Pair(Constants.REGION, systemInfo.region),
        Pair(Constants.CONTENT_TYPE, Constants.JSON_CONTENT_TYPE)
    )

    override fun validate(
        purchaseInfo: PurchaseInformation,
        onFailure: (Exception) -> Unit,
        onResponse: (String?) -> Unit
    ) {
        val validateUrl = getConcatenatedUrl(apiUrl, Constants.TRANSACTIONS_API_VALIDATE)
        val body = Gson().toJson(purchaseInfo)
        // An error is logged with its message before reaching onFailure. The raw response,
        // requested as String, is logged at debug level and passed on unchanged, possibly null.
        httpClient.post(validateUrl, body, null, baseHeaders, { error ->
            Logger.error(error.getExceptionMessage(), error)
            onFailure(error)
        }, { response ->
            Logger.debug("TransactionsApi validate server response: $response")
            onResponse(response)
        }, String::class.java)
    }

}
