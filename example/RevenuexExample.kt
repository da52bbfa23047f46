/*
 * The Revenuex example: what an app does with the library, run under Robolectric (the Android host
 * here). It plays the host's part only: it starts the backend stand-in and points the library at
 * it, installs the key-store stand-in, fills the Play catalog of the billing stand-in and gives the
 * app a versionName; then every call is the library's own. It waits for the library's answers
 * with the tests' helpers (src/test/.../TestSupport.kt), which run the main looper meanwhile.
 *
 *   mvn -q test -Dtest=RevenuexExample [-Drevenuex.clientId=demo-client-id] [-Drevenuex.userId=...]
 *       [-Drevenuex.attributes=email=ada@example.com,name=Ada]
 */
package example

import android.app.Activity
import android.util.Log
import com.android.billingclient.api.PlayStore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.AndroidKeyStoreStandIn
import stubs.RevenuexBackend
import tr.com.ixtetra.Revenuex
import tr.com.ixtetra.answer
import tr.com.ixtetra.applicationuser.network.UserAttributes
import tr.com.ixtetra.core.SystemInfo
import tr.com.ixtetra.core.billing.ProductType
import tr.com.ixtetra.core.billing.RevXOffering
import tr.com.ixtetra.core.billing.RevXProduct
import tr.com.ixtetra.offMain
import tr.com.ixtetra.settle
import tr.com.ixtetra.waitFor

@RunWith(RobolectricTestRunner::class)
class RevenuexExample {

    private val catalog = listOf(
        """{"sku":"premium_monthly","type":"subs","title":"Premium (monthly)","price":"$4.99","priceAmountMicros":4990000,"priceCurrencyCode":"USD","subscriptionPeriod":"P1M","freeTrialPeriod":"P1W"}""",
        """{"sku":"premium_yearly","type":"subs","title":"Premium (yearly)","price":"$39.99","priceAmountMicros":39990000,"priceCurrencyCode":"USD","subscriptionPeriod":"P1Y"}""",
        """{"sku":"coins_100","type":"inapp","title":"100 coins","price":"$0.99","priceAmountMicros":990000,"priceCurrencyCode":"USD"}""",
        """{"sku":"promo_weekly","type":"subs","title":"Promo (weekly)","price":"$0.99","priceAmountMicros":990000,"priceCurrencyCode":"USD","subscriptionPeriod":"P1W"}"""
    )

    @Test
    fun run() {
        val clientId = System.getProperty("revenuex.clientId", "demo-client-id")
        val userId = System.getProperty("revenuex.userId", "example-user")
        val attributes = System.getProperty("revenuex.attributes", "email=ada@example.com,name=Ada Lovelace")
            .split(",").filter { "=" in it }.associate { entry ->
                val (key, value) = entry.split("=", limit = 2)
                UserAttributes.entries.first { it.key == key.trim() } to value.trim()
            }

        // The host's part
        val backend = RevenuexBackend()
        System.setProperty("revenuex.rootUrl", backend.rootUrl)
        AndroidKeyStoreStandIn.install()
        catalog.forEach(PlayStore::addSkuDetails)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.4.0"
        println("Backend stand-in at ${backend.rootUrl}, client id $clientId, user id $userId")

        Revenuex.init(app, clientId, userId)
        waitFor("the open event") { storedUser()?.user?.revenueXId == userId || refusal("open-event") != null }
        settle() // the user that the library posted lands, so setAttributes starts from it and not the seeded row
        refusal("open-event")?.let { println("Logged error: $it") }
        println("Stored user: ${storedUser()}")
        println("SystemInfo.revenueXUserId: ${SystemInfo.revenueXUserId}")
        waitFor("the start-up sync") { "GET /api/offerings/currentby/application" in backend.requests }

        Revenuex.setAttributes(attributes)
        val expected = attributes.map { it.key.key to it.value }.toSet()
        // Each save rewrites the stored attributes, so the snapshot that showed them is printed.
        var stored = storedUser()
        waitFor("the attributes") {
            stored = storedUser()
            stored?.attributes?.map { it.name to it.value }?.toSet()?.containsAll(expected) == true &&
                (backend.users[clientId]?.get(userId)?.attributes?.map { it.name to it.value }?.toSet()?.containsAll(expected) == true ||
                    refusal("set-attributes") != null)
        }
        refusal("set-attributes")?.let { println("Logged error: $it") }
        println("Stored attributes: ${stored?.attributes?.map { "${it.name}=${it.value}" }}")
        println("Backend attributes: ${backend.users[clientId]?.get(userId)?.attributes?.map { "${it.name}=${it.value}" }}")

        val products = ProductType.entries.associateWith { type ->
            answer<List<RevXProduct>> { Revenuex.getProducts(type, it) }
        }
        products.forEach { (type, list) ->
            println("Products ($type): ${list.map { "${it.productId} ${it.title} ${it.price}" }}")
        }

        val offering = answer<RevXOffering?> { Revenuex.getCurrentOffering(it) }
        println("Current offering: ${offering?.identifier} (${offering?.description})")
        offering?.packages?.forEach { println("  package ${it.identifier}: ${it.product?.productId} ${it.product?.price}") }

        val product = products.getValue(ProductType.Subs).firstOrNull()
        if (product == null) {
            println("Purchase: nothing to buy, there is no subscription product")
        } else {
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            Revenuex.purchaseProduct(activity, product) { println("Purchase callback: $it") }
            waitFor("the purchase flow to end") { purchaseLog() != null }
            println("Purchase of ${product.productId}: ${purchaseLog()}")
        }

        println("Backend user: ${backend.users[clientId]?.get(userId)}")
        println("Backend validated purchases: ${backend.purchases[clientId]?.values ?: "none"}")
        backend.stop()
    }

    private fun storedUser() = offMain { Revenuex.revXDatabase.userDao().getUsersWithAttributes().firstOrNull() }

    /** The error that the library logged when the backend refused the call to this endpoint. */
    private fun refusal(endpoint: String) =
        ShadowLog.getLogsForTag("RevenueX").firstOrNull { it.type == Log.ERROR && endpoint in it.msg }?.msg

    private fun purchaseLog() =
        ShadowLog.getLogsForTag("RevenueX").lastOrNull { it.msg.startsWith("onPurchasesUpdated") }?.msg
}
