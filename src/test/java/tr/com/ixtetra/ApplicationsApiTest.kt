/*
 * Checks that ImplApplicationsApi.info hands the server's ApplicationInfoDto on unchanged. It also
 * checks that the logs show the application id but never the service account key held in the
 * secret credentials. The HTTP client delegates to a real DefaultHttpClient except for get, which
 * answers synchronously with the prepared DTO, so the test makes no network calls.
 */
package tr.com.ixtetra

import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tr.com.ixtetra.applications.network.AndroidCredential
import tr.com.ixtetra.applications.network.ApplicationInfoDto
import tr.com.ixtetra.applications.network.ImplApplicationsApi
import tr.com.ixtetra.applications.network.SecretCredentials
import tr.com.ixtetra.core.SystemInfo
import tr.com.ixtetra.core.network.DefaultHttpClient
import tr.com.ixtetra.core.network.HttpClient
import java.io.Serializable
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class ApplicationsApiTest {
    @Test
    fun infoHandsOnTheResponseButLogsNoSecretCredentials() {
        val answer = ApplicationInfoDto("app-demo", "Demo", "USD", 1, null, null, true, false,
            SecretCredentials(AndroidCredential("com.example.demo", "service-account-key")))
        // Kotlin's by-delegation forwards every other HttpClient method to the real client, and
        // only get is replaced.
        val http = object : HttpClient by DefaultHttpClient(OkHttpClient()) {
            @Suppress("UNCHECKED_CAST")
            override fun <T : Serializable> get(url: String, queryParams: Map<String, String>?, headers: Map<String, String>?,
                onFailure: (Exception) -> Unit, onResponse: (T) -> Unit, classType: Class<T>) = onResponse(answer as T)
        }
        // SystemInfo is given the test client id and user-1 before the API, which takes it as a
        // constructor argument, is built.
        SystemInfo.configure(WeakReference(RuntimeEnvironment.getApplication()), CLIENT_ID, "user-1")
        var received: ApplicationInfoDto? = null
        ImplApplicationsApi(SystemInfo, http).info("client-secret", {}) { received = it }

        assertEquals(answer, received)
        // logged counts RevenueX log lines containing the text: the application id must appear
        // once, and the key in none.
        assertEquals(1, logged("app-demo"))
        assertEquals(0, logged("service-account-key"))
    }
}
