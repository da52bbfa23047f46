/*
 * Returns the localized message, else the message, else toString.
 */
package tr.com.ixtetra.core.utils

fun Exception.getExceptionMessage(): String {
    return localizedMessage ?: message ?: toString()
}
