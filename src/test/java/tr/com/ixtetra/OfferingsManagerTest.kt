/*
 * Checks how ImplOfferingsManager turns the offerings answer into the current offering. It uses a
 * synchronous fake offerings API and a real ImplProductsManager over the fake products API and
 * FakePlay. Packages keep only android products that the products lookup resolves. A failed
 * request, an offering not marked current, or one with no android product at all gives null. In
 * the last case nothing is looked up.
 */
package tr.com.ixtetra

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tr.com.ixtetra.core.SystemInfo
import tr.com.ixtetra.core.billing.RevXOffering
import tr.com.ixtetra.offerings.manager.ImplOfferingsManager
import tr.com.ixtetra.offerings.network.OfferingsApi
import tr.com.ixtetra.offerings.network.OfferingsDto
import tr.com.ixtetra.offerings.network.PackageDto
import tr.com.ixtetra.offerings.network.ProductDto
import tr.com.ixtetra.products.manager.ImplProductsManager

@RunWith(RobolectricTestRunner::class)
class OfferingsManagerTest {
    /**
     * not_in_play is listed by the backend as an android product, so dropping its package below
     * depends on the Play lookup, not the backend list.
     */
    private val productsApi = FakeProductsApi(android("premium_monthly", "premium_yearly", "coins_100", "not_in_play"))

    /**
     * Builds a fresh manager for each call. The fake fails with an IOException when the answer is
     * null and otherwise answers synchronously. answer blocks until getCurrentOffering's callback
     * returns the offering.
     */
    private fun currentOffering(answer: OfferingsDto?): RevXOffering? {
        val api = object : OfferingsApi {
            override val systemInfo = SystemInfo
            override fun getOfferings(onFailure: (Exception) -> Unit, onResponse: (OfferingsDto?) -> Unit) =
                if (answer == null) onFailure(java.io.IOException("404")) else onResponse(answer)
        }
        return answer { ImplOfferingsManager(api, ImplProductsManager(productsApi, FakePlay())).getCurrentOffering(it) }
    }

    /**
     * Each pair is a product identifier and its platform. The package's id and identifier are both
     * set to the given id.
     */
    private fun pack(id: String, vararg products: Pair<String, String>) =
        PackageDto(id = id, identifier = id, products = products.map { ProductDto(identifier = it.first, platform = it.second) })

    @Test
    fun packagesWithoutAnAndroidProductOrUnknownToPlayAreDropped() {
        val offering = currentOffering(
            OfferingsDto(
                identifier = "default",
                packages = listOf(
                    pack("ios", "gold" to "ios"),
                    pack("monthly", "gold" to "ios", "premium_monthly" to "android"),
                    pack("unknown", "not_in_play" to "android")
                )
            )
        )!!
        // Only monthly survives. ios has no android product and unknown's only product is unknown
        // to Play. monthly keeps premium_monthly and ignores the ios gold.
        assertEquals(listOf("monthly" to monthly), offering.packages.map { it.identifier to it.product })
    }

    @Test
    fun anOfferingWithNoAndroidProductIsNotCurrentAndLooksUpNothing() {
        assertNull(currentOffering(OfferingsDto(packages = listOf(pack("ios", "gold" to "ios")))))
        // Zero products calls shows the offering is rejected before any product lookup when it has
        // no android product.
        assertEquals(0, productsApi.calls)
    }

    @Test
    fun noCurrentOfferingGivesNull() {
        assertNull(currentOffering(null))
        // isCurrent set to false gives null even though its package holds a valid android product.
        assertNull(currentOffering(OfferingsDto(isCurrent = false, packages = listOf(pack("monthly", "premium_monthly" to "android")))))
    }
}
