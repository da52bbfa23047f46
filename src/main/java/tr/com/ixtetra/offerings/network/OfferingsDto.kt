package tr.com.ixtetra.offerings.network

import java.io.Serializable

/**
 * When not given, isCurrent is true and packages is empty.
 */
internal data class OfferingsDto(
    var id: String? = null,
    var identifier: String? = null,
    var description: String? = null,
    var isCurrent: Boolean? = true,
    var packages: List<PackageDto> = emptyList(),
) : Serializable
