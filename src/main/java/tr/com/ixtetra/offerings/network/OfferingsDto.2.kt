package tr.com.ixtetra.offerings.network

import tr.com.ixtetra.core.billing.RevXOffering
import tr.com.ixtetra.core.billing.RevXPackage
import tr.com.ixtetra.core.billing.RevXProduct
import tr.com.ixtetra.products.network.ProductPlatform

/**
 * Packages with no Android product, or whose identifier matches no entry in products, are dropped,
 * so the offering can hold fewer packages. A null isCurrent counts as current.
 */
fun OfferingsDto.toRevXOffering(products: List<RevXProduct>): RevXOffering {
    return RevXOffering(
        id = id ?: "",
        identifier = identifier ?: "",
        description = description ?: "",
        isCurrent = isCurrent ?: true,
        packages = packages.mapNotNull { packageDto ->
            val productDto = packageDto.products.firstOrNull { product ->
                product.platform == ProductPlatform.Android.text
            } ?: return@mapNotNull null

            // If products repeats a productId, the first one listed is used.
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
