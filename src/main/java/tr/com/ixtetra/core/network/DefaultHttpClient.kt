/*
 * Carries out JSON HTTP calls over OkHttp for the library's API classes. Each of the five verb
 * methods only forwards to call with its method name. As a result, URL building, header setting,
 * status checks and body parsing all happen in one place. call builds the request synchronously,
 * so a malformed URL reaches onFailure on the caller's own thread before anything is sent. Only a
 * request that builds is enqueued.
 */
package tr.com.ixtetra.core.network

import com.google.gson.Gson
import java.io.IOException
import java.io.Serializable
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import tr.com.ixtetra.core.Constants
import tr.com.ixtetra.core.utils.addHeaders

/**
 * Calls run asynchronously on OkHttp's threads. A status outside 200..299, a failed call or an
 * unreadable body goes to onFailure; a String classType gets the raw body, any other type is read
 * by Gson. An empty body reaches onResponse as null.
 */
internal class DefaultHttpClient(private val client: OkHttpClient) : HttpClient {

    /**
     * Gson instances are thread-safe, so one instance is shared by every response handled on
     * OkHttp's threads.
     */
    private val gson = Gson()

    /**
     * GET passes a null body to call, so the request is sent without one.
     */
    override fun <T : Serializable> get(
        url: String,
        queryParams: Map<String, String>?,
        headers: Map<String, String>?,
        onFailure: (exception: Exception) -> Unit,
        onResponse: (response: T) -> Unit,
        classType: Class<T>
    ) = call("GET", url, null, queryParams, headers, onFailure, onResponse, classType)

    override fun <T : Serializable> post(
        url: String,
        jsonBody: String,
        queryParams: Map<String, String>?,
        headers: Map<String, String>?,
        onFailure: (exception: Exception) -> Unit,
        onResponse: (response: T) -> Unit,
        classType: Class<T>
    ) = call("POST", url, jsonBody, queryParams, headers, onFailure, onResponse, classType)

    override fun <T : Serializable> put(
        url: String,
        jsonBody: String,
        queryParams: Map<String, String>?,
        headers: Map<String, String>?,
        onFailure: (exception: Exception) -> Unit,
        onResponse: (response: T) -> Unit,
        classType: Class<T>
    ) = call("PUT", url, jsonBody, queryParams, headers, onFailure, onResponse, classType)

    override fun <T : Serializable> patch(
        url: String,
        jsonBody: String,
        queryParams: Map<String, String>?,
        headers: Map<String, String>?,
        onFailure: (exception: Exception) -> Unit,
        onResponse: (response: T) -> Unit,
        classType: Class<T>
    ) = call("PATCH", url, jsonBody, queryParams, headers, onFailure, onResponse, classType)

    /**
     * DELETE is the only verb besides GET whose body may be null. When it is null, no body is
     * sent.
     */
    override fun <T : Serializable> delete(
        url: String,
        jsonBody: String?,
        queryParams: Map<String, String>?,
        headers: Map<String, String>?,
        onFailure: (exception: Exception) -> Unit,
        onResponse: (response: T) -> Unit,
        classType: Class<T>
    ) = call("DELETE", url, jsonBody, queryParams, headers, onFailure, onResponse, classType)

    private fun <T : Serializable> call(
        method: String,
        url: String,
        jsonBody: String?,
        queryParams: Map<String, String>?,
        headers: Map<String, String>?,
        onFailure: (exception: Exception) -> Unit,
        onResponse: (response: T) -> Unit,
        classType: Class<T>
    ) {
        // Building the request can throw IllegalArgumentException, for example when toHttpUrl gets
        // a string without an http or https scheme. It is caught so the caller gets onFailure
        // instead of an exception.
        val request = try {
            val httpUrl = url.toHttpUrl().newBuilder().apply {
                // addQueryParameter percent-encodes each name and value. A null map adds no
                // parameters.
                queryParams?.forEach { (name, value) -> addQueryParameter(name, value) }
            }.build()
            // A null jsonBody leaves the request without a body. Otherwise the JSON string is sent
            // with the JSON media-type constant.
            Request.Builder()
                .url(httpUrl)
                .addHeaders(headers)
                .method(method, jsonBody?.toRequestBody(Constants.JSON_MEDIA_TYPE.toMediaType()))
                .build()
        } catch (exception: IllegalArgumentException) {
            // Returning here ends call, so nothing is enqueued for a request that could not be
            // built.
            return onFailure(exception)
        }

        // enqueue returns at once. OkHttp runs one of the two callbacks below for the call.
        client.newCall(request).enqueue(object : Callback {
            // Connection errors, timeouts and cancellations arrive as IOException and are handed
            // to the caller as they are.
            override fun onFailure(call: Call, e: IOException) = onFailure(e)

            override fun onResponse(call: Call, response: Response) {
                val result = try {
                    // use closes the response, and with it the body, whether reading succeeds or
                    // throws.
                    response.use {
                        // The body is read before the status check so that a refused call's
                        // exception message includes what the server said, as in "GET
                        // …/api/products/all failed with HTTP 401: …".
                        val body = it.body?.string()
                        // until excludes its upper bound, so the accepted range is 200..299. A 201
                        // passes, while a 404 or 500 becomes an IOException.
                        if (it.code !in Constants.HTTP_OK until Constants.HTTP_MULTIPLE_CHOICE) {
                            throw IOException("$method $url failed with HTTP ${it.code}: $body")
                        }
                        // For String the raw text is handed on unparsed. Gson.fromJson returns
                        // null for a null or empty body, which is how an empty body reaches
                        // onResponse as null. Malformed JSON throws and is caught below.
                        if (classType == String::class.java) body else gson.fromJson(body, classType)
                    }
                } catch (exception: Exception) {
                    // Catching Exception also catches the IOException thrown for a bad status, so
                    // a refused call and an unreadable body take the same path.
                    return onFailure(exception)
                }
                // The cast is not checked at runtime, and a null result passes through it as null.
                @Suppress("UNCHECKED_CAST")
                onResponse(result as T)
            }
        })
    }
}
