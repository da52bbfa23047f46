package tr.com.ixtetra.core.utils

/**
 * Never null: falls back to toString() when both messages are null.
 */
val Exception.exceptionMessage: String
    get() {
        return localizedMessage ?: message ?: toString()
    }
