/*
 * Gson-mapped model of the application info response; the JSON key "_id" fills id, and any field
 * may be null.
 */
package tr.com.ixtetra.applications.network

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ApplicationInfoDto(
    @SerializedName("_id") var id: String?,
    var name: String?,
    var currency: String?,
    var remoteConfigVersion: Int?,
    var createdAt: String?,
    var updatedAt: String?,
    var enabled: Boolean?,
    var isDeleted: Boolean?,
    var secretCredentials: SecretCredentials?
): Serializable
