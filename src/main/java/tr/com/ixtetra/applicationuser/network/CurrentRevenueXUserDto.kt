package tr.com.ixtetra.applicationuser.network

import java.io.Serializable

/**
 * The user as the server answers it; the dates are epoch milliseconds.
 */
data class CurrentRevenueXUserDto(
    var applicationId: String? = null,
    var revenueXId: String? = null,
    var createdAt: Long? = null,
    var updatedAt: Long? = null,
    var lastSeenDate: Long? = null,
    var attributes: List<AttributeDto> = emptyList()
) : Serializable {
    data class AttributeDto(var name: String? = null, var value: String? = null) : Serializable
}
