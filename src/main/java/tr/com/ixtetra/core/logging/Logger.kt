/*
 * Thin wrapper that sends messages to Android's log at four levels under one shared tag; a null
 * throwable logs just the message.
 */
package tr.com.ixtetra.core.logging

import android.util.Log
import tr.com.ixtetra.core.Constants

internal object Logger {

    fun debug(message: String, throwable: Throwable? = null) {
        Log.d(Constants.LOGGER_TAG, message, throwable)
    }

    fun info(message: String, throwable: Throwable? = null) {
        Log.i(Constants.LOGGER_TAG, message, throwable)
    }

    fun warning(message: String, throwable: Throwable? = null) {
        Log.w(Constants.LOGGER_TAG, message, throwable)
    }

    fun error(message: String, throwable: Throwable? = null) {
        Log.e(Constants.LOGGER_TAG, message, throwable)
    }

}
