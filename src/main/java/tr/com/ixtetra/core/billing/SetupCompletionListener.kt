/*
 * A single-method callback, usable as a lambda, that signals setup has completed.
 */
package tr.com.ixtetra.core.billing

fun interface SetupCompletionListener {
    fun onSetupComplete()
}
