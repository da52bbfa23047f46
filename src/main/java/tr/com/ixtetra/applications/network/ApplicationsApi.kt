/*
 * Contract for fetching application info with a client secret, answering through failure and
 * response callbacks.
 */
package tr.com.ixtetra.applications.network

import tr.com.ixtetra.core.network.Api

interface ApplicationsApi : Api {
    fun info(clientSecret: String, onFailure: (exception: Exception) -> Unit, onResponse: (dto: ApplicationInfoDto?) -> Unit)
}
