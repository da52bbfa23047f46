/*
 * Serializable offering that holds packages, which default to an empty list.
 */
package tr.com.ixtetra.core.billing

import java.io.Serializable

data class RevXOffering(
    val id: String,
    val identifier: String,
    val description: String,
    val isCurrent: Boolean,
    val packages: List<RevXPackage> = emptyList(),
) : Serializable
