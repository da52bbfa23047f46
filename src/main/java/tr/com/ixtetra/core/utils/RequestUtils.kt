/*
 * Adds each map entry as a header; a null map adds none.
 */
package tr.com.ixtetra.core.utils

import okhttp3.Request

fun Request.Builder.addHeaders(headers: Map<String, String>?): Request.Builder {
    headers?.entries?.forEach {
        addHeader(it.key, it.value)
    }
    return this
}
