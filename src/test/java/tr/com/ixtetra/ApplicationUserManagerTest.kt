/*
 * Checks that ImplApplicationUserManager keeps the user answered by the open event when a slower
 * read of the stored row finishes later. The user DAO starts with a seeded row whose id is "-1".
 * Each read takes its snapshot and only then sleeps 300 ms, while the fake API answers the open
 * event at once with user-1. After waiting for user-1 and settling, both the manager's live value
 * and SystemInfo must still hold user-1.
 */
package tr.com.ixtetra

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tr.com.ixtetra.applicationuser.manager.ImplApplicationUserManager
import tr.com.ixtetra.applicationuser.network.ApplicationUserApi
import tr.com.ixtetra.applicationuser.network.CurrentRevenueXUserDto
import tr.com.ixtetra.applicationuser.network.UserAttributes
import tr.com.ixtetra.core.SystemInfo
import tr.com.ixtetra.core.db.dao.AttributeDao
import tr.com.ixtetra.core.db.dao.BaseDao
import tr.com.ixtetra.core.db.dao.UserDao
import tr.com.ixtetra.core.db.entity.AttributeEntity
import tr.com.ixtetra.core.db.entity.UserEntity
import tr.com.ixtetra.core.db.relational.UserWithAttributes

@RunWith(RobolectricTestRunner::class)
class ApplicationUserManagerTest {

    /** Room's writes, each doing nothing. */
    private open class NoWrites<T> : BaseDao<T> {
        override fun insert(obj: T) = 0L
        override fun insertListOfItems(items: List<T>) = emptyArray<Long>()
        override fun update(obj: T) {}
        override fun updateListOfItems(items: List<T>) {}
        override fun delete(obj: T) {}
    }

    /** A database holding the seeded row, whose reads are slower than the open event's answer. */
    private val users = object : NoWrites<UserEntity>(), UserDao {
        // The seeded row. update replaces it, so a later read returns whatever the manager last
        // wrote.
        var stored = UserEntity(1L, "-1", "-1")
        override fun update(obj: UserEntity) { stored = obj }
        override fun getUsersWithAttributes(): List<UserWithAttributes> {
            // The snapshot is taken before the sleep. A read that began before the open event's
            // update therefore returns the old "-1" row 300 ms later, after the update has landed.
            val read = UserWithAttributes(stored)
            Thread.sleep(300)
            return listOf(read)
        }
        override fun clear() {}
    }

    private val attributes = object : NoWrites<AttributeEntity>(), AttributeDao {
        override fun clear() {}
    }

    private val api = object : ApplicationUserApi {
        override val systemInfo = SystemInfo
        // Answers synchronously on the calling thread, so the open event's user is ready before
        // any slowed read returns.
        override fun openEvent(onFailure: (Exception) -> Unit, onResponse: (CurrentRevenueXUserDto?) -> Unit) =
            onResponse(CurrentRevenueXUserDto("app-demo", "user-1", 1L, 2L, 3L))
        // setAttributes is outside this scenario and throws if the manager ever calls it.
        override fun setAttributes(
            attributes: Map<UserAttributes, String>,
            onFailure: (Exception) -> Unit,
            onResponse: (CurrentRevenueXUserDto?) -> Unit
        ) = throw UnsupportedOperationException()
    }

    @Test
    fun theCachedUserReadAtStartDoesNotReplaceTheOpenEventsUser() {
        val manager = ImplApplicationUserManager(SystemInfo, api, users, attributes)
        manager.openEvent {}
        waitFor { manager.revenueXUser.value?.user?.revenueXId == "user-1" }
        // settle lets the delayed read finish, so the assertions below see it if it replaced
        // user-1.
        settle()
        assertEquals("user-1", manager.revenueXUser.value?.user?.revenueXId)
        assertEquals("user-1", SystemInfo.revenueXUserId)
    }
}
