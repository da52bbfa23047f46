package tr.com.ixtetra.transactions.network

import com.google.gson.Gson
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
     * Fixed when the object is created; validate appends "validate" to this base.
     */
    private val apiUrl: String = getConcatenatedUrl(systemInfo.rootUrl, "api/transactions/")

    /**
     * Built once at construction, so later changes to systemInfo are not sent; no value is null,
     * and sandbox goes as the text "true" or "false".
     */
    private val baseHeaders: Map<String, String> = mapOf(
        Pair("clientid", systemInfo.clientId),
        Pair("user-revenueXId", systemInfo.revenueXUserId),
        Pair("platform", systemInfo.platform),
        Pair("platform-version", systemInfo.platformVersion),
        Pair("application-version", systemInfo.applicationVersion),
        Pair("device-name", systemInfo.deviceName),
        Pair("sandbox", systemInfo.isSandbox.toString()),
        Pair("region", systemInfo.region),
        Pair("Content-Type", "application/json")
    )

    override fun validate(
        purchaseInfo: PurchaseInformation,
        onFailure: (Exception) -> Unit,
        onResponse: (String?) -> Unit
    ) {
        val validateUrl = getConcatenatedUrl(apiUrl, "validate")
        val body = Gson().toJson(purchaseInfo)
        // The response is read as a raw String and passed to onResponse unparsed, after being
        // logged.
        httpClient.post(validateUrl, body, null, baseHeaders, { error ->
            Logger.error(error.getExceptionMessage(), error)
            onFailure(error)
        }, { response ->
            Logger.debug("TransactionsApi validate server response: $response")
            onResponse(response)
        }, String::class.java)
    }

}
