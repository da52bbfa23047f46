package tr.com.ixtetra.core.logging

import android.util.Log

/**
 * Every level uses the tag "RevenueX", so one logcat filter shows all of this library's output.
 */
internal object Logger {

    fun debug(message: String, throwable: Throwable? = null) {
        Log.d("RevenueX", message, throwable)
    }

    fun info(message: String, throwable: Throwable? = null) {
        Log.i("RevenueX", message, throwable)
    }

    fun warning(message: String, throwable: Throwable? = null) {
        Log.w("RevenueX", message, throwable)
    }

    fun error(message: String, throwable: Throwable? = null) {
        Log.e("RevenueX", message, throwable)
    }

}
