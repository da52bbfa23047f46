/*
 * Holds the server's offering collection and converts it into the billing model, using products
 * already loaded for the collection's identifiers.
 */
package tr.com.ixtetra.offerings.network

import java.io.Serializable
import tr.com.ixtetra.core.billing.RevXOffering
import tr.com.ixtetra.core.billing.RevXPackage
import tr.com.ixtetra.core.billing.RevXProduct
import tr.com.ixtetra.products.network.ProductPlatform

internal data class OfferingsDto(
    var id: String? = null,
    var identifier: String? = null,
    var description: String? = null,
    var isCurrent: Boolean? = true,
    var packages: List<PackageDto> = emptyList(),
) : Serializable

internal fun OfferingsDto.toRevXOffering(products: List<RevXProduct>): RevXOffering {
    // Missing strings become empty, and a missing isCurrent becomes true, which matches the DTO's
    // default.
    return RevXOffering(
        id = id ?: "",
        identifier = identifier ?: "",
        description = description ?: "",
        isCurrent = isCurrent ?: true,
        packages = packages.mapNotNull { packageDto ->
            val productDto = packageDto.products.firstOrNull { product ->
                product.platform == ProductPlatform.Android.text
            } ?: return@mapNotNull null

            // Each package uses only its first Android product entry. A package is dropped if it
            // has no such entry or if that entry's identifier matches no loaded productId, so
            // three packages with one unmatched give two RevXPackages.
            val product = products.firstOrNull { product ->
                product.productId == productDto.identifier
            } ?: return@mapNotNull null

            RevXPackage(
                id = packageDto.id ?: "",
                identifier = packageDto.identifier ?: "",
                description = packageDto.description ?: "",
                product = product
            )
        }
    )
}
