package tr.com.ixtetra.applications.network

import tr.com.ixtetra.core.Constants
import tr.com.ixtetra.core.SystemInfo
import tr.com.ixtetra.core.logging.Logger
import tr.com.ixtetra.core.network.HttpClient
import tr.com.ixtetra.core.utils.getConcatenatedUrl
import tr.com.ixtetra.core.utils.getExceptionMessage

internal class ImplApplicationsApi(override val systemInfo: SystemInfo, private val httpClient: HttpClient): ApplicationsApi {
    /**
     * Built once per instance from rootUrl; info appends "info" to it.
     */
    private val apiUrl = getConcatenatedUrl(systemInfo.rootUrl, Constants.APPLICATIONS_API_URL)

    /**
     * Empty, so each request carries only the client id and secret headers.
     */
    private val baseHeaders: Map<String, String> = emptyMap()

    override fun info(
        clientSecret: String,
        onFailure: (exception: Exception) -> Unit,
        onResponse: (dto: ApplicationInfoDto?) -> Unit
    ) {
        val applicationInfoUrl = getConcatenatedUrl(apiUrl, Constants.APPLICATIONS_API_INFO)

        // Per-request copy so the credentials never leak into the shared base headers
        val headers = baseHeaders.toMutableMap().apply {
            put(Constants.CLIENT_ID, systemInfo.clientId)
            put(Constants.CLIENT_SECRET, clientSecret)
        }

        // The classType argument sets the type the response is read into; failures are logged before
        // reaching the caller's onFailure, and responses without their secret credentials.
        httpClient.get(
            applicationInfoUrl,
            headers = headers,
            onFailure = { exception ->
                Logger.error(exception.getExceptionMessage(), exception)

                onFailure(exception)
            },
            onResponse = { response ->
                Logger.debug("ApplicationsApi info server response: ${response?.copy(secretCredentials = null)}")

                onResponse(response)
            },
            classType = ApplicationInfoDto::class.java
        )
    }
}
