/*
 * Callback-based HTTP contract: each verb takes a URL, optional query parameters and headers, and
 * reports either an exception or a response built as the given Serializable class.
 */
package tr.com.ixtetra.core.network

import java.io.Serializable

internal interface HttpClient {

    /**
     * classType is passed explicitly because erased generics cannot tell the implementation which
     * type to build.
     */
    fun <T : Serializable> get(
        url: String,
        queryParams: Map<String, String>? = null,
        headers: Map<String, String>? = null,
        onFailure: (exception: Exception) -> Unit,
        onResponse: (response: T) -> Unit,
        classType: Class<T>
    )

    /**
     * POST, PUT and PATCH require a JSON body string.
     */
    fun <T : Serializable> post(
        url: String,
        jsonBody: String,
        queryParams: Map<String, String>? = null,
        headers: Map<String, String>? = null,
        onFailure: (exception: Exception) -> Unit,
        onResponse: (response: T) -> Unit,
        classType: Class<T>
    )

    fun <T : Serializable> put(
        url: String,
        jsonBody: String,
        queryParams: Map<String, String>? = null,
        headers: Map<String, String>? = null,
        onFailure: (exception: Exception) -> Unit,
        onResponse: (response: T) -> Unit,
        classType: Class<T>
    )

    fun <T : Serializable> patch(
        url: String,
        jsonBody: String,
        queryParams: Map<String, String>? = null,
        headers: Map<String, String>? = null,
        onFailure: (exception: Exception) -> Unit,
        onResponse: (response: T) -> Unit,
        classType: Class<T>
    )

    /**
     * DELETE is the only verb here whose JSON body is optional; GET takes none.
     */
    fun <T : Serializable> delete(
        url: String,
        jsonBody: String? = null,
        queryParams: Map<String, String>? = null,
        headers: Map<String, String>? = null,
        onFailure: (exception: Exception) -> Unit,
        onResponse: (response: T) -> Unit,
        classType: Class<T>
    )

}
