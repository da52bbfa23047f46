package tr.com.ixtetra

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PlayStore
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tr.com.ixtetra.core.billing.ImplBillingClientManager
import tr.com.ixtetra.core.billing.NewPurchaseListener
import tr.com.ixtetra.core.billing.ProductType
import tr.com.ixtetra.core.billing.RevXPurchase
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BillingClientManagerTest {
    private val received = mutableListOf<RevXPurchase>()
    private val manager = ImplBillingClientManager.getInstance(RuntimeEnvironment.getApplication())
    private val looper = shadowOf(Looper.getMainLooper())

    @Before
    fun setUp() {
        prepareHost()
        manager.newPurchaseListener = object : NewPurchaseListener {
            override fun onNewPurchaseComplete(purchase: RevXPurchase) {
                received += purchase
            }
        }
        // Runs whatever the manager has already posted to the main looper before the test starts.
        looper.idle()
    }

    @Test
    fun setupRetriesWaitOneSecondDoublingUpToFifteenMinutes() {
        // Each disconnect schedules a retry on the main looper. The gap between that task's time
        // and now is the delay it will wait.
        fun nextRetryDelay(): Long {
            manager.onBillingServiceDisconnected()
            return looper.lastScheduledTaskTime.toMillis() - SystemClock.uptimeMillis()
        }
        val delays = (1..12).map { nextRetryDelay() }
        // Twelve disconnects in a row give 1000 shl 0..9, that is 1000, 2000, 4000 and so on up to
        // 512000 ms. The next doubling, 1024000, is capped at 900000 for the last two.
        assertEquals((0..9).map { 1000L shl it } + 900_000L + 900_000L, delays)

        // Once an hour of looper time lets the queued retries run, the next disconnect waits 1000
        // ms again, so the back-off has restarted.
        looper.idleFor(Duration.ofHours(1))
        assertEquals(1000L, nextRetryDelay())
    }

    @Test
    fun onlyAnOkUpdateReportsItsLatestPurchase() {
        // Non-OK results are ignored even when they carry a purchase, and an OK result with an
        // empty list reports nothing.
        for (code in listOf(BillingResponseCode.USER_CANCELED, BillingResponseCode.ITEM_ALREADY_OWNED, BillingResponseCode.ERROR)) {
            manager.onPurchasesUpdated(BillingResult(code), mutableListOf(purchase("t-$code", "premium_monthly")))
        }
        manager.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), mutableListOf())
        assertEquals(emptyList<RevXPurchase>(), received)

        // From several purchases in one OK update, only the latest is reported. The latest is the
        // one with the largest third argument to purchase(), here 9 for "late".
        manager.onPurchasesUpdated(
            BillingResult(BillingResponseCode.OK),
            mutableListOf(purchase("early", "premium_monthly", 1), purchase("late", "premium_yearly", 9), purchase("mid", "premium_monthly", 5))
        )
        assertEquals(listOf("late"), received.map { it.purchaseToken })
    }

    @Test
    fun aPurchaseTypeComesFromKnownSkusElseSubscription() {
        // coins_100 has not been looked up yet, so its purchase is typed Subs. After
        // queryProductDetails loads it as InApp, the same SKU is typed InApp.
        manager.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), mutableListOf(purchase("c1", "coins_100")))
        answer<Any> { manager.queryProductDetails(listOf("coins_100"), ProductType.InApp, it) }
        looper.idle()
        manager.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), mutableListOf(purchase("c2", "coins_100")))
        assertEquals(listOf(ProductType.Subs, ProductType.InApp), received.map { it.type })
    }

    @Test
    fun anUpgradeReplacesThePurchaseOfTheOldProduct() {
        // An owned monthly subscription is placed in the store and loaded through queryPurchases,
        // so the manager holds its token before the upgrade.
        PlayStore.addPurchase("subs", purchase("old-token", "premium_monthly"))
        answer<Any> { manager.queryPurchases(ProductType.Subs, it) }
        looper.idle()
        PlayStore.completeNextPurchase("new-token")
        // Buying yearly with monthly as upgradedProduct leaves only the new token in the store.
        // The old purchase is replaced, not kept alongside it.
        manager.purchaseProduct(Robolectric.buildActivity(Activity::class.java).get(), yearly, upgradedProduct = monthly)
        waitFor { received.isNotEmpty() }

        assertEquals(listOf("new-token"), received.map { it.purchaseToken })
        assertEquals(listOf("new-token"), PlayStore.purchases("subs").map { it.purchaseToken })
    }
}
