/*
 * Contract for caching offerings: fetch them asynchronously, then read the cache or the current
 * offering.
 */
package tr.com.ixtetra.offerings.manager

import tr.com.ixtetra.core.billing.RevXOffering

internal interface OfferingsManager {

    fun getOfferings(): List<RevXOffering>

    fun fetchOfferings(onComplete: (() -> Unit)? = null)

    fun getCurrentOffering(onResponse: (RevXOffering?) -> Unit)
}
