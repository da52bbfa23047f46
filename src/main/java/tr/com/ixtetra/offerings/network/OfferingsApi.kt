/*
 * Offerings request contract: reports either an exception or a possibly null parsed collection.
 */
package tr.com.ixtetra.offerings.network

import tr.com.ixtetra.core.network.Api

internal interface OfferingsApi : Api {
    fun getOfferings(onFailure: (Exception) -> Unit, onResponse: (OfferingsDto?) -> Unit)
}
