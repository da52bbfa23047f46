/*
 * Contract for obtaining a persistent user id, optionally from a caller-supplied one.
 */
package tr.com.ixtetra.core.identity

interface IdentityManager {
    fun getRevenueXUserId(revenueXUserId: String? = null): String
}
