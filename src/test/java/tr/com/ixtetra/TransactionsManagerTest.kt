/*
 * Tests ImplTransactionsManager on its own: a hand-made TransactionsApi records each validation
 * request in sent, and a hand-made PurchaseInformationProvider answers from the history and active
 * lists. The products manager is real but fed by FakeProductsApi and FakePlay. setUp calls
 * fetchProducts before the transactions manager is built, so purchases can be matched to product
 * details. Validated tokens are read back through EncryptedSharedPrefManager, set up against the
 * Robolectric application.
 */
package tr.com.ixtetra

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tr.com.ixtetra.core.SystemInfo
import tr.com.ixtetra.core.billing.NewPurchaseListener
import tr.com.ixtetra.core.billing.ProductType
import tr.com.ixtetra.core.billing.PurchaseInformationProvider
import tr.com.ixtetra.core.billing.RevXProduct
import tr.com.ixtetra.core.billing.RevXPurchase
import tr.com.ixtetra.core.billing.RevXPurchaseHistory
import tr.com.ixtetra.core.sharedpref.EncryptedSharedPrefManager
import tr.com.ixtetra.core.utils.toRevXPurchase
import tr.com.ixtetra.core.utils.toRevXPurchaseHistory
import tr.com.ixtetra.products.manager.ImplProductsManager
import tr.com.ixtetra.transactions.manager.ImplTransactionsManager
import tr.com.ixtetra.transactions.network.ProductInformation
import tr.com.ixtetra.transactions.network.PurchaseInformation
import tr.com.ixtetra.transactions.network.TransactionsApi

@RunWith(RobolectricTestRunner::class)
class TransactionsManagerTest {
    /**
     * Every request passed to validate, in call order, refused ones included.
     */
    private val sent = mutableListOf<PurchaseInformation>()
    /**
     * Tests flip this: true answers "{}", false fails with an IOException.
     */
    private var accept = true
    private val api = object : TransactionsApi {
        override val systemInfo = SystemInfo
        override fun validate(purchaseInfo: PurchaseInformation, onFailure: (Exception) -> Unit, onResponse: (String?) -> Unit) {
            sent += purchaseInfo
            if (accept) onResponse("{}") else onFailure(java.io.IOException("refused"))
        }
    }
    private var history = listOf<RevXPurchaseHistory>()
    private var active = listOf<RevXPurchase>()
    private val play = object : PurchaseInformationProvider {
        override var newPurchaseListener: NewPurchaseListener? = null
        // Both queries invoke the callback before returning; !! throws if the manager passes no
        // callback.
        override fun queryPurchaseHistory(type: ProductType, callback: ((List<RevXPurchaseHistory>) -> Unit)?) =
            callback!!(history.filter { it.type == type })
        override fun queryPurchases(type: ProductType, callback: ((List<RevXPurchase>) -> Unit)?) =
            callback!!(active.filter { it.type == type })
        // Does nothing, so tests end the flow themselves by calling onNewPurchaseComplete.
        override fun purchaseProduct(activity: Activity, product: RevXProduct, upgradedProduct: RevXProduct?) {}
    }
    private lateinit var manager: ImplTransactionsManager

    @Before
    fun setUp() {
        prepareHost()
        EncryptedSharedPrefManager.createSecureSharedPreferences(RuntimeEnvironment.getApplication())
        val products = ImplProductsManager(FakeProductsApi(android("premium_monthly", "premium_yearly")), FakePlay())
        products.fetchProducts()
        manager = ImplTransactionsManager(api, play, products, EncryptedSharedPrefManager, false)
    }

    @Test
    fun refusedValidationStoresNoTokenButStillCallsBack() {
        val calls = mutableListOf<RevXPurchase>()
        // The activity is never set up, since purchaseProduct on play ignores it.
        manager.purchaseProduct(Robolectric.buildActivity(Activity::class.java).get(), monthly) { calls += it }
        val purchase = purchase("token-1", "premium_monthly").toRevXPurchase(ProductType.Subs)

        // Refused: the purchase still reaches the callback, but no token is stored.
        accept = false
        manager.onNewPurchaseComplete(purchase)
        assertEquals(listOf(purchase), calls)
        assertEquals(emptyList<String>(), storedTokens())

        accept = true
        // Accepted: the token is stored.
        manager.onNewPurchaseComplete(purchase)
        assertEquals(listOf("token-1"), storedTokens())

        // The token is already stored, so no request goes out (sent stays at 2 of 3 calls), yet
        // the callback still runs, giving 3 calls.
        manager.onNewPurchaseComplete(purchase)
        assertEquals(2, sent.size)
        assertEquals(3, calls.size)
    }

    @Test
    fun historyRecordsCarryProductIdsOnly() {
        history = listOf(purchase("old", "premium_monthly").toRevXPurchaseHistory(ProductType.Subs))
        active = listOf(purchase("new", "premium_yearly").toRevXPurchase(ProductType.Subs))
        manager.sendPurchaseHistory()
        manager.sendActivePurchases()

        // Both are subscriptions. The history record carries only the product id, while the active
        // purchase gets period, price (39_990_000 micros gives 39.99) and currency from the
        // product details.
        assertEquals(
            listOf(
                PurchaseInformation("old", true, listOf(ProductInformation("premium_monthly"))),
                PurchaseInformation("new", true, listOf(ProductInformation("premium_yearly", "yearly", 39.99, "USD")))
            ),
            sent
        )
        // Tokens are stored in the order their validations succeeded.
        assertEquals(listOf("old", "new"), storedTokens())
    }
}
