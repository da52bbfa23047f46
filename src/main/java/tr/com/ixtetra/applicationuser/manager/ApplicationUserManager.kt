/*
 * Exposes the current user with attributes as LiveData, and sends the open event and attribute
 * changes.
 */
package tr.com.ixtetra.applicationuser.manager

import androidx.lifecycle.LiveData
import tr.com.ixtetra.applicationuser.network.UserAttributes
import tr.com.ixtetra.core.db.relational.UserWithAttributes

interface ApplicationUserManager {
    val revenueXUser: LiveData<UserWithAttributes>

    fun openEvent(onComplete: () -> Unit)

    fun setAttributes(attributes: Map<UserAttributes, String>)
}
