package tr.com.ixtetra

import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.RevenuexBackend
import tr.com.ixtetra.core.network.DefaultHttpClient
import tr.com.ixtetra.products.network.ProductInfoDto
import java.io.Serializable
import java.net.ServerSocket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** Plain JVM: the client touches no Android class. */
class DefaultHttpClientTest {
    private val backend = RevenuexBackend()
    private val client = DefaultHttpClient(OkHttpClient())

    /**
     * Both callbacks complete the same future. The result is therefore an Exception on failure and
     * the body otherwise, and callers tell them apart by type.
     */
    private fun <T : Serializable> get(url: String, clientId: String, type: Class<T>): Any? {
        val result = CompletableFuture<Any?>()
        client.get(url, headers = mapOf("clientid" to clientId), onFailure = { result.complete(it) }, onResponse = { result.complete(it) }, classType = type)
        return result.get(10, TimeUnit.SECONDS)
    }

    @Test
    fun badStatusAndUnreachableServerGoToOnFailure() {
        val refused = get(backend.rootUrl + "api/products/all", "unknown-client", String::class.java)
        assertTrue(refused is java.io.IOException && "401" in refused.message!!)

        // Binding port 0 and then closing the socket yields a local port with nothing listening,
        // so the connection fails.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertTrue(get("http://127.0.0.1:$closedPort/api/products/all", CLIENT_ID, String::class.java) is java.io.IOException)
    }

    @Test
    fun stringBodiesComeRawOtherTypesAreRead() {
        val url = backend.rootUrl + "api/products/all"
        val raw = get(url, CLIENT_ID, String::class.java) as String
        assertTrue(raw.startsWith("[{\"id\":\"prd-1\""))

        @Suppress("UNCHECKED_CAST")
        val products = get(url, CLIENT_ID, Array<ProductInfoDto>::class.java) as Array<ProductInfoDto>
        assertEquals(ProductInfoDto("prd-1", "premium_monthly", "android", "app-demo"), products.first())

        val body = CompletableFuture<Any?>()
        client.post(backend.rootUrl + "api/transactions/validate", "{\"receiptData\":\"r\"}", headers = mapOf("clientid" to CLIENT_ID),
            onFailure = { body.complete(it) }, onResponse = { body.complete(it) }, classType = String::class.java)
        assertEquals("{\"receiptData\":\"r\"}", body.get(10, TimeUnit.SECONDS))
    }
}
