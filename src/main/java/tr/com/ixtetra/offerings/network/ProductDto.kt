/*
 * Holds one product's source, identifier and platform as serializable data.
 */
package tr.com.ixtetra.offerings.network

import java.io.Serializable

/**
 * With every parameter defaulted to null, the class can be built empty and filled in afterwards.
 */
data class ProductDto(
    var id: String? = null,
    var source: String? = null,
    var identifier: String? = null,
    var platform: String? = null
) : Serializable
