/*
 * Loads offerings from the server, looks up each package's Android product through the products
 * manager, and caches the result as a one-offering list. fetchOfferings runs two asynchronous
 * steps in order: first the offerings request, then a product lookup for the collected
 * identifiers. onComplete fires once the cache is set, including after a failure or when no
 * identifiers remain. getCurrentOffering reads the cache and triggers a fetch only while the cache
 * is still null.
 */
package tr.com.ixtetra.offerings.manager

import tr.com.ixtetra.core.billing.RevXOffering
import tr.com.ixtetra.core.logging.Logger
import tr.com.ixtetra.core.utils.getExceptionMessage
import tr.com.ixtetra.offerings.network.OfferingsApi
import tr.com.ixtetra.offerings.network.toRevXOffering
import tr.com.ixtetra.products.manager.ProductsManager
import tr.com.ixtetra.products.network.ProductPlatform

internal class ImplOfferingsManager(
    private val offeringsApi: OfferingsApi,
    private val productsManager: ProductsManager,
) : OfferingsManager {

    /**
     * Null means no fetch has finished yet, since every branch of fetchOfferings sets at least an
     * empty list; getCurrentOffering relies on this to decide whether to fetch.
     */
    private var _offerings: List<RevXOffering>? = null
    override fun getOfferings(): List<RevXOffering> = _offerings.orEmpty()

    override fun fetchOfferings(onComplete: (() -> Unit)?) {
        offeringsApi.getOfferings(
            onFailure = { exception ->
                Logger.error(exception.getExceptionMessage(), exception)
                _offerings = emptyList()
                onComplete?.invoke()
            },
            onResponse = { offeringCollectionResponse ->
                Logger.debug("getOfferings response: $offeringCollectionResponse")

                // Identifier of the first Android product of each package, blank ones dropped
                val filteredIdList = offeringCollectionResponse?.packages
                    ?.map { packageItem ->
                        packageItem.products
                            .firstOrNull { it.platform == ProductPlatform.Android.text && !it.identifier.isNullOrBlank() }
                            ?.identifier.orEmpty()
                    }
                    ?.filter { it.isNotBlank() }.orEmpty()

                Logger.debug("fetchOfferings filtered product ids: $filteredIdList")

                if (filteredIdList.isEmpty()) {
                    // An empty id list stops here without calling the products manager, so the
                    // cache becomes an empty list rather than an offering with no packages;
                    // reaching the later branch also implies the response was non-null.
                    _offerings = emptyList()
                    onComplete?.invoke()
                    return@getOfferings
                }

                productsManager.getProducts(filteredIdList) { products ->
                    _offerings =
                        listOf(offeringCollectionResponse!!.toRevXOffering(products = products))
                    onComplete?.invoke()
                }
            },
        )
    }

    override fun getCurrentOffering(onResponse: (RevXOffering?) -> Unit) {
        _offerings?.let {
            onResponse(it.firstOrNull { it.isCurrent })
        } ?: run {
            fetchOfferings(
                onComplete = {
                    onResponse(_offerings?.firstOrNull { it.isCurrent })
                }
            )
        }
    }
}
