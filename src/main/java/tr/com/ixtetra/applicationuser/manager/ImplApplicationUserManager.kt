/*
 * Keeps the application user and its attributes in a LiveData, mirrored to the database and
 * refreshed from API replies. Local attribute edits and server responses both end in the
 * UserWithAttributes overload of updateRevenueXUser, which on an IO coroutine stores the user,
 * posts it and copies any revenueXId into SystemInfo. The init read and storeUser share this
 * instance's lock.
 */
package tr.com.ixtetra.applicationuser.manager

import androidx.annotation.WorkerThread
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tr.com.ixtetra.applicationuser.network.ApplicationUserApi
import tr.com.ixtetra.applicationuser.network.CurrentRevenueXUserDto
import tr.com.ixtetra.applicationuser.network.UserAttributes
import tr.com.ixtetra.core.SystemInfo
import tr.com.ixtetra.core.coroutine.DispatcherProvider
import tr.com.ixtetra.core.db.dao.AttributeDao
import tr.com.ixtetra.core.db.dao.UserDao
import tr.com.ixtetra.core.db.entity.AttributeEntity
import tr.com.ixtetra.core.db.entity.UserEntity
import tr.com.ixtetra.core.db.relational.UserWithAttributes
import tr.com.ixtetra.core.logging.Logger
import tr.com.ixtetra.core.utils.getExceptionMessage

internal class ImplApplicationUserManager(
    private val systemInfo: SystemInfo,
    private val applicationUserApi: ApplicationUserApi,
    private val applicationUserDao: UserDao,
    private val attributeDao: AttributeDao
) : ApplicationUserManager {

    private val _revenueXUser = MutableLiveData<UserWithAttributes>()
    override val revenueXUser: LiveData<UserWithAttributes> = _revenueXUser

    init {
        // Load the cached user from the database, if any
        CoroutineScope(DispatcherProvider.IO).launch {
            // Under storeUser's lock, so a user that the open event stores meanwhile is posted
            // after this read and not replaced by it.
            synchronized(this@ImplApplicationUserManager) {
                applicationUserDao.getUsersWithAttributes().firstOrNull()?.let { user ->
                    _revenueXUser.postValue(user)
                }
            }
        }
    }

    /**
     * onComplete runs on failure and on any reply, null included; after a reply it runs once
     * storing is launched, not once it has finished.
     */
    override fun openEvent(onComplete: () -> Unit) {
        applicationUserApi.openEvent(onFailure = { exception ->
            Logger.error(exception.getExceptionMessage(), exception)
            onComplete.invoke()
        }) { response ->
            Logger.debug("openEvent response: $response")
            response?.also { updateRevenueXUser(it) }
            onComplete.invoke()
        }
    }

    override fun setAttributes(attributes: Map<UserAttributes, String>) {
        updateLocalUser(attributes)
        // The local edit is launched first, so it is stored even if the request fails; a non-null
        // reply then merges over it.
        applicationUserApi.setAttributes(attributes, onFailure = { exception ->
            Logger.error(exception.getExceptionMessage(), exception)
        }) { response ->
            Logger.debug("setAttributes response: $response")
            response?.also { updateRevenueXUser(it) }
        }
    }

    private fun updateLocalUser(attributes: Map<UserAttributes, String>) {
        CoroutineScope(DispatcherProvider.IO).launch {
            // Falls back to the first cached user; if neither exists, first() throws inside this
            // coroutine.
            val currentUser = _revenueXUser.value ?: applicationUserDao.getUsersWithAttributes().first()
            val currentAttributes = currentUser.attributes.toMutableList()
            // Each key replaces any attribute of that name, e.g. [a=1, b=2] with {a: 3} becomes
            // [b=2, a=3].
            attributes.entries.forEach { attribute ->
                val newAttribute = AttributeEntity(name = attribute.key.key, value = attribute.value)
                currentAttributes
                    .removeAll { attr -> attr.name == newAttribute.name }
                currentAttributes.add(newAttribute)
            }
            // When the user came from the LiveData, this changes the object it already holds.
            currentUser.attributes = currentAttributes
            updateRevenueXUser(currentUser)
        }
    }

    private fun updateRevenueXUser(user: CurrentRevenueXUserDto) {
        // With no user loaded, the reply is merged into a new user with id 1.
        val currentUser = this._revenueXUser.value ?: UserWithAttributes(UserEntity(1L))
        val updatedUser = currentUser.update(user)
        updateRevenueXUser(updatedUser)
    }

    private fun updateRevenueXUser(user: UserWithAttributes) {
        CoroutineScope(DispatcherProvider.IO).launch {
            // Storing first means the database holds the user before observers are notified.
            storeUser(user)
            _revenueXUser.postValue(user)
            // A null revenueXId leaves the id in SystemInfo unchanged.
            user.user.revenueXId?.let {
                systemInfo.revenueXUserId = it
            }
        }
    }

    /**
     * Uses the same monitor as the init read, so a store and the initial load never interleave.
     */
    @WorkerThread
    @Synchronized
    private fun storeUser(userWithAttrs: UserWithAttributes) {
        attributeDao.clear()
        applicationUserDao.update(userWithAttrs.user)
        // Each attribute takes the user's id before insert, linking it to the row written above.
        userWithAttrs.attributes.forEach { attr ->
            attr.userId = userWithAttrs.user.id
            attributeDao.insert(attr)
        }
    }
}
