/*
 * Drives the Revenuex singleton through its public calls and checks the outcome in three places:
 * the Room database read through revXDatabase, the encrypted preferences that hold validated
 * purchase tokens, and what the local backend server recorded. Before each test, init prepares the
 * host, starts Revenuex with a fresh user id and waits until Room holds that user. Asynchronous
 * answers are collected with answer and waitFor, which pump the main looper. settle gives HTTP
 * calls in flight time to land before request counts are compared.
 */
package tr.com.ixtetra

import android.app.Activity
import com.android.billingclient.api.PlayStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tr.com.ixtetra.applicationuser.network.UserAttributes
import tr.com.ixtetra.core.SystemInfo
import tr.com.ixtetra.core.billing.ProductType
import tr.com.ixtetra.core.billing.RevXOffering
import tr.com.ixtetra.core.billing.RevXProduct
import tr.com.ixtetra.core.billing.RevXPurchase
import java.util.UUID

/** The jobs, through Revenuex as an app calls it. The library is a singleton: each test is a new user. */
@RunWith(RobolectricTestRunner::class)
class RevenuexTest {
    /**
     * JUnit builds a new instance per test, so each test gets its own id. The backend is one per
     * JVM and keeps users in memory, so records from earlier tests never match this id.
     */
    private val userId = "user-" + UUID.randomUUID()

    /**
     * single() throws unless Room holds exactly one user row.
     */
    private fun storedUser() = offMain { Revenuex.revXDatabase.userDao().getUsersWithAttributes().single() }

    /**
     * answer hands Revenuex a callback that records the list, then pumps the main looper until
     * that callback has run.
     */
    private fun products(type: ProductType) = answer<List<RevXProduct>> { Revenuex.getProducts(type, it) }

    @Before
    fun init() {
        prepareHost()
        Revenuex.init(RuntimeEnvironment.getApplication(), CLIENT_ID, userId)
        // init returns before the user is stored, so setup blocks until Room's row carries this
        // test's id.
        waitFor { storedUser().user.revenueXId == userId }
    }

    @Test
    fun initStoresTheUserThatTheBackendAnswers() {
        val stored = storedUser().user
        // getValue throws if the backend never saw this client or user, so the lookup alone fails
        // the test when the open event was not sent.
        val remote = backend.users.getValue(CLIENT_ID).getValue(userId)
        // The backend sets applicationId from the id of the application it keeps for CLIENT_ID.
        assertEquals("app-demo", stored.applicationId)
        // Room gives Dates while the backend keeps epoch millis; comparing .time matches them, and
        // a missing date gives null, which fails.
        assertEquals(remote.createdAt, stored.createdAt?.time)
        assertEquals(remote.lastSeenDate, stored.lastSeenDate?.time)
        assertEquals(userId, SystemInfo.revenueXUserId)
    }

    @Test
    fun startUpSyncValidatesEachTokenOnce() {
        // An active subscription plus an in-app purchase that is only in the history, so the sync
        // has to cover both the active and the history queries.
        PlayStore.addPurchase("subs", purchase("sync-token", "premium_monthly"))
        PlayStore.addPurchase("inapp", purchase("old-coins", "coins_100"), isActive = false)
        // Baseline: nothing is validated before setup completes.
        assertFalse("sync-token" in storedTokens())
        Revenuex.onSetupComplete()
        waitFor { storedTokens().containsAll(listOf("sync-token", "old-coins")) }
        // settle lets late validation requests arrive before they are counted.
        settle()
        val sent = backend.requests.count { it == "POST /api/transactions/validate" }

        // The log count lets the second pass be detected: it is done once the count grows past
        // this value.
        val passes = logged("Active purchases")
        Revenuex.onSetupComplete()
        waitFor { logged("Active purchases") > passes }
        settle()
        // An unchanged count means the second pass sent no validation for tokens already stored.
        assertEquals(sent, backend.requests.count { it == "POST /api/transactions/validate" })
        assertTrue(backend.purchases.getValue(CLIENT_ID).keys.containsAll(listOf("sync-token", "old-coins")))
    }

    @Test
    fun setAttributesReachesRoomAndTheBackend() {
        Revenuex.setAttributes(mapOf(UserAttributes.Email to "ada@example.com", UserAttributes.Name to "Ada"))
        val expected = setOf("email" to "ada@example.com", "name" to "Ada")
        waitFor { storedUser().attributes.map { it.name to it.value }.toSet() == expected }
        waitFor { backend.users.getValue(CLIENT_ID).getValue(userId).attributes.map { it.name to it.value }.toSet() == expected }
    }

    @Test
    fun getProductsAnswersTheProductsOfTheType() {
        // prepareHost also puts promo_weekly in the Play catalog as a subscription, yet only the
        // two premium products are expected.
        assertEquals(listOf("premium_monthly", "premium_yearly"), products(ProductType.Subs).map { it.productId })
        assertEquals(listOf("coins_100"), products(ProductType.InApp).map { it.productId })
    }

    @Test
    fun getCurrentOfferingHasPackagesWithTheirProducts() {
        // !! fails the test when no current offering is answered.
        val offering = answer<RevXOffering?> { Revenuex.getCurrentOffering(it) }!!
        assertEquals("default", offering.identifier)
        assertEquals(
            listOf("monthly" to "premium_monthly", "yearly" to "premium_yearly"),
            offering.packages.map { it.identifier to it.product?.productId }
        )
    }

    @Test
    fun purchaseProductValidatesStoresAndCallsBack() {
        val product = products(ProductType.Subs).first()
        // Arms PlayStore so that the next flow pays with this token; without it the flow is
        // canceled, the callback never runs and waitFor times out.
        PlayStore.completeNextPurchase("paid-token")
        var purchase: RevXPurchase? = null
        Revenuex.purchaseProduct(Robolectric.buildActivity(Activity::class.java).setup().get(), product) { purchase = it }
        waitFor { purchase != null }

        assertEquals(listOf("premium_monthly"), purchase!!.productIds)
        assertTrue("paid-token" in storedTokens())
        // The JSON body the backend kept for this token, as the library sent it.
        val sent = backend.purchases.getValue(CLIENT_ID).getValue("paid-token")
        val details = sent.getAsJsonArray("products").single().asJsonObject
        assertTrue(sent.get("isSubscription").asBoolean)
        // P1M in the SKU becomes "monthly", and 4_990_000 micros becomes 4.99.
        assertEquals("monthly", details.get("period").asString)
        assertEquals(4.99, details.get("price").asDouble, 0.0)
    }
}
