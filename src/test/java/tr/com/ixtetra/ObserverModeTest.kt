package tr.com.ixtetra

import android.app.Activity
import com.android.billingclient.api.PlayStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tr.com.ixtetra.core.billing.ProductType
import tr.com.ixtetra.core.billing.RevXProduct

/** Its own JVM (surefire forks one per class): observer mode is read once, when purchases are first used. */
@RunWith(RobolectricTestRunner::class)
class ObserverModeTest {
    @Test
    fun observerModeStartsNoPurchaseFlow() {
        prepareHost()
        Revenuex.init(RuntimeEnvironment.getApplication(), CLIENT_ID, "observer", observerMode = true)
        // The offerings request is the sign used here that start-up has reached its sync.
        waitFor { "GET /api/offerings/currentby/application" in backend.requests }
        val product = answer<List<RevXProduct>> { Revenuex.getProducts(ProductType.Subs, it) }.first()
        PlayStore.completeNextPurchase("observer-token")
        var called = false
        Revenuex.purchaseProduct(Robolectric.buildActivity(Activity::class.java).setup().get(), product) { called = true }
        // settle runs pending work, so anything the call had scheduled happens before the
        // assertions.
        settle()

        assertEquals(1, logged("Tried to launch purchase flow in observer mode!"))
        assertEquals(0, logged("onPurchasesUpdated"))
        assertEquals(emptyList<Any>(), PlayStore.purchases("subs"))
        assertFalse(called)
    }
}
