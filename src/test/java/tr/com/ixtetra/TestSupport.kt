package tr.com.ixtetra

import android.os.Looper
import com.android.billingclient.api.PlayStore
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.AndroidKeyStoreStandIn
import stubs.RevenuexBackend
import tr.com.ixtetra.core.Constants
import tr.com.ixtetra.core.SystemInfo
import tr.com.ixtetra.core.billing.ProductInformationProvider
import tr.com.ixtetra.core.billing.ProductType
import tr.com.ixtetra.core.billing.RevXProduct
import tr.com.ixtetra.core.sharedpref.EncryptedSharedPrefManager
import tr.com.ixtetra.core.utils.toRevXProduct
import tr.com.ixtetra.products.network.ProductInfoDto
import tr.com.ixtetra.products.network.ProductsApi
import kotlin.concurrent.thread

const val CLIENT_ID = "demo-client-id"

/** One backend stand-in per test JVM: the library's APIs keep the root URL they were built with. */
val backend: RevenuexBackend by lazy {
    RevenuexBackend().also { System.setProperty("revenuex.rootUrl", it.rootUrl) }
}

fun sku(id: String, type: String, micros: Long, period: String = "") =
    """{"sku":"$id","type":"$type","title":"$id","price":"${micros / 1e6}","priceAmountMicros":$micros,""" +
        """"priceCurrencyCode":"USD","subscriptionPeriod":"$period"}"""

fun purchase(token: String, sku: String, time: Long = 1L) =
    Purchase("""{"orderId":"order-$token","purchaseToken":"$token","skus":["$sku"],"purchaseTime":$time}""", "")

/** The host's part: the backend, the device's key store and a Play catalog, some of it the backend's. */
fun prepareHost() {
    backend.rootUrl
    AndroidKeyStoreStandIn.install()
    PlayStore.reset()
    PlayStore.addSkuDetails(sku("premium_monthly", "subs", 4_990_000, "P1M"))
    PlayStore.addSkuDetails(sku("premium_yearly", "subs", 39_990_000, "P1Y"))
    PlayStore.addSkuDetails(sku("coins_100", "inapp", 990_000))
    PlayStore.addSkuDetails(sku("promo_weekly", "subs", 990_000, "P1W"))
}

fun storedTokens() =
    EncryptedSharedPrefManager.read(Constants.VALIDATED_PURCHASE_TOKENS, Array<String>::class.java).orEmpty().toList()

fun logged(text: String) = ShadowLog.getLogsForTag(Constants.LOGGER_TAG).count { text in it.msg }

/** Runs what was posted to the main looper (where Robolectric runs the test) until the condition holds. */
fun waitFor(what: String = "the condition", condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Lets calls in flight land, then runs what they posted. */
fun settle() {
    Thread.sleep(500)
    shadowOf(Looper.getMainLooper()).idle()
}

/** Room refuses queries on the main thread. */
fun <T> offMain(block: () -> T): T {
    var result: Result<T>? = null
    thread { result = runCatching(block) }.join()
    return result!!.getOrThrow()
}

fun <T> answer(call: ((T) -> Unit) -> Unit): T {
    var result: Result<T>? = null
    call { result = Result.success(it) }
    waitFor("an answer") { result != null }
    return result!!.getOrThrow()
}

val monthly = SkuDetails(sku("premium_monthly", "subs", 4_990_000, "P1M")).toRevXProduct()
val yearly = SkuDetails(sku("premium_yearly", "subs", 39_990_000, "P1Y")).toRevXProduct()
val coins = SkuDetails(sku("coins_100", "inapp", 990_000)).toRevXProduct()

/** Play answering from a fixed catalog, noting each query. */
class FakePlay(private val catalog: List<RevXProduct> = listOf(monthly, yearly, coins)) : ProductInformationProvider {
    val queries = mutableListOf<Pair<ProductType, List<String>>>()

    override fun queryProductDetails(productIds: List<String>, type: ProductType, callback: ((List<RevXProduct>) -> Unit)?) {
        queries += type to productIds
        callback?.invoke(catalog.filter { it.type == type && it.productId in productIds })
    }
}

/** The backend's product list: an answer, or a failure when answer is null. */
class FakeProductsApi(private val answer: Array<ProductInfoDto>?) : ProductsApi {
    override val systemInfo = SystemInfo
    var calls = 0

    override fun getAll(onFailure: (Exception) -> Unit, onResponse: (Array<ProductInfoDto>?) -> Unit) {
        calls++
        if (answer == null) onFailure(java.io.IOException("backend down")) else onResponse(answer)
    }
}

fun android(vararg ids: String) = ids.map { ProductInfoDto(productId = it, platform = "android") }.toTypedArray()
