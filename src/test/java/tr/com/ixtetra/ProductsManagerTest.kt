/*
 * Checks ImplProductsManager's fetch over the fake products API and FakePlay. With a null or empty
 * backend answer, fetchProducts still completes its callback exactly once, yields no products and
 * sends no Play query. Otherwise only android entries with a non-blank id are queried, first as
 * subscriptions and then as in-app. getProducts then filters the result by type.
 */
package tr.com.ixtetra

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tr.com.ixtetra.core.billing.ProductType
import tr.com.ixtetra.products.manager.ImplProductsManager
import tr.com.ixtetra.products.network.ProductInfoDto

@RunWith(RobolectricTestRunner::class)
class ProductsManagerTest {

    @Test
    fun backendDownOrEmptyGivesNoProductsAndStillCompletes() {
        // Each answer gets a new fake API and FakePlay, so queries and products from one case
        // cannot leak into the other.
        for (answer in listOf(null, emptyArray<ProductInfoDto>())) {
            val play = FakePlay()
            val manager = ImplProductsManager(FakeProductsApi(answer), play)
            var completed = 0
            manager.fetchProducts { completed++ }
            assertEquals(1, completed)
            assertEquals(emptyList<Any>(), answer<List<Any>> { manager.getProducts(ProductType.Subs, it) })
            assertEquals(emptyList<Any>(), play.queries)
        }
    }

    @Test
    fun onlyAndroidIdsAreLookedUpAsSubscriptionsThenInApp() {
        val api = FakeProductsApi(
            android("premium_monthly", "coins_100") + ProductInfoDto(productId = "gold", platform = "ios") +
                ProductInfoDto(productId = " ", platform = "android")
        )
        val play = FakePlay()
        val manager = ImplProductsManager(api, play)
        manager.fetchProducts()

        val ids = listOf("premium_monthly", "coins_100")
        assertEquals(listOf(ProductType.Subs to ids, ProductType.InApp to ids), play.queries)
        // Without arguments, getProducts returns every fetched product, here premium_monthly and
        // then coins_100.
        assertEquals(listOf(monthly, coins), manager.getProducts())
        assertEquals(listOf(coins), answer { manager.getProducts(ProductType.InApp, it) })
        // One backend call: the later getProducts reads serve from what fetchProducts stored.
        assertEquals(1, api.calls)
    }
}
