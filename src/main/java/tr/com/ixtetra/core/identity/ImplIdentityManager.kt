/*
 * Resolves the user id from encrypted preferences: a provided id overrides the stored one, a blank
 * result gets a new random id, and the result is written back on every call.
 */
package tr.com.ixtetra.core.identity

import java.util.UUID
import tr.com.ixtetra.core.Constants
import tr.com.ixtetra.core.logging.Logger
import tr.com.ixtetra.core.sharedpref.EncryptedSharedPrefManager

internal class ImplIdentityManager(
    private val securePreferences: EncryptedSharedPrefManager
) : IdentityManager {

    override fun getRevenueXUserId(revenueXUserId: String?): String {
        var userId = securePreferences.read(Constants.REVENUEX_USER_ID_KEY, String::class.java)
        if (revenueXUserId != null) {
            // A mismatch is only logged; the provided id still replaces the stored one.
            if (userId != null && revenueXUserId != userId) {
                Logger.warning("Provided user id ($revenueXUserId) does not match with old user id ($userId).")
            }
            userId = revenueXUserId
        }

        // No stored or provided id: generate a new one
        if (userId.isNullOrBlank()) {
            // A UUID without dashes is 32 hex characters.
            userId = UUID.randomUUID().toString().replace("-", "")
        }

        securePreferences.write(
            key = Constants.REVENUEX_USER_ID_KEY,
            value = userId!!
        )
        return userId
    }

}
