/*
 * Sends the two application-user calls, the open event and the attribute update, as JSON POSTs to
 * the application-users API under the configured root URL. Both public methods go through post. It
 * builds the URL from apiUrl plus the action and attaches the current headers. It logs each error
 * or answer and then passes it on to the caller's callback.
 */
package tr.com.ixtetra.applicationuser.network

import com.google.gson.Gson
import tr.com.ixtetra.core.Constants
import tr.com.ixtetra.core.SystemInfo
import tr.com.ixtetra.core.logging.Logger
import tr.com.ixtetra.core.network.HttpClient
import tr.com.ixtetra.core.utils.getConcatenatedUrl
import tr.com.ixtetra.core.utils.getExceptionMessage

internal class ImplApplicationUserApi(
    override val systemInfo: SystemInfo,
    private val httpClient: HttpClient
) : ApplicationUserApi {

    /**
     * Computed once, when the object is built, so a later change to systemInfo.rootUrl does not
     * change where this client sends requests.
     */
    private val apiUrl: String = getConcatenatedUrl(systemInfo.rootUrl, Constants.APPLICATION_USERS_API_URL)

    /**
     * Read on every request, so the user id that the open event answers is sent from then on.
     */
    private val headers: Map<String, String>
        get() = mapOf(
            Constants.CLIENT_ID to systemInfo.clientId,
            Constants.USER_REVENUEX_ID to systemInfo.revenueXUserId,
            Constants.PLATFORM to systemInfo.platform,
            Constants.PLATFORM_VERSION to systemInfo.platformVersion,
            Constants.APPLICATION_VERSION to systemInfo.applicationVersion,
            Constants.DEVICE_NAME to systemInfo.deviceName,
            Constants.SANDBOX to systemInfo.isSandbox.toString(),
            Constants.REGION to systemInfo.region,
            Constants.CONTENT_TYPE to Constants.JSON_CONTENT_TYPE
        )

    override fun openEvent(
        onFailure: (Exception) -> Unit,
        onResponse: (CurrentRevenueXUserDto?) -> Unit
    ) {
        // The open event sends the empty-JSON constant as its body, so everything that identifies
        // the caller travels in the headers.
        post(Constants.APPLICATION_USERS_API_OPEN, Constants.EMPTY_JSON, onFailure, onResponse)
    }

    override fun setAttributes(
        attributes: Map<UserAttributes, String>,
        onFailure: (Exception) -> Unit,
        onResponse: (CurrentRevenueXUserDto?) -> Unit
    ) {
        // Sent as one JSON object of attribute keys and values.
        val body = Gson().toJson(attributes.mapKeys { it.key.key })
        post(Constants.APPLICATION_USERS_API_ATTRIBUTES, body, onFailure, onResponse)
    }

    /**
     * Each callback is wrapped so that a failure is logged with its message and an answer is
     * debug-logged with its action before the caller sees it. The type is fixed to
     * CurrentRevenueXUserDto, which DefaultHttpClient reads with Gson.
     */
    private fun post(
        action: String,
        body: String,
        onFailure: (Exception) -> Unit,
        onResponse: (CurrentRevenueXUserDto?) -> Unit
    ) {
        httpClient.post(
            getConcatenatedUrl(apiUrl, action),
            body,
            headers = headers,
            onFailure = { exception ->
                Logger.error(exception.getExceptionMessage(), exception)
                onFailure(exception)
            },
            onResponse = { response ->
                Logger.debug("ApplicationUserApi $action server response: $response")
                onResponse(response)
            },
            classType = CurrentRevenueXUserDto::class.java
        )
    }
}
