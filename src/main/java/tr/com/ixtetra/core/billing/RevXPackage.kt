/*
 * Serializable package entry held by an offering; its product may be null.
 */
package tr.com.ixtetra.core.billing

import java.io.Serializable

data class RevXPackage(
    val id: String,
    val identifier: String,
    val description: String,
    val product: RevXProduct?,
) : Serializable
