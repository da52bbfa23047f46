/*
 * Groups a package's details with its products into one serializable value.
 */
package tr.com.ixtetra.offerings.network

import java.io.Serializable

/**
 * Because every parameter has a default, the JVM class also gets a no-argument constructor.
 */
data class PackageDto(
    var id: String? = null,
    var identifier: String? = null,
    var description: String? = null,
    var products: List<ProductDto> = listOf()
) : Serializable
