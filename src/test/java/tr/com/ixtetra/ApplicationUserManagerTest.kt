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
import tr.com.ixtetra.core.db.dao.UserDao
import tr.com.ixtetra.core.db.entity.AttributeEntity
import tr.com.ixtetra.core.db.entity.UserEntity
import tr.com.ixtetra.core.db.relational.UserWithAttributes

@RunWith(RobolectricTestRunner::class)
class ApplicationUserManagerTest {

    /** A database whose first read, of the seeded row, is slower than the open event's answer. */
    private val users = object : UserDao {
        override fun getUsersWithAttributes(): List<UserWithAttributes> {
            Thread.sleep(300)
            return listOf(UserWithAttributes(UserEntity(1L, "-1", "-1")))
        }
        override fun clear() {}
        override fun insert(obj: UserEntity) = 0L
        override fun insertListOfItems(items: List<UserEntity>) = emptyArray<Long>()
        override fun update(obj: UserEntity) {}
        override fun updateListOfItems(items: List<UserEntity>) {}
        override fun delete(obj: UserEntity) {}
    }

    private val attributes = object : AttributeDao {
        override fun clear() {}
        override fun insert(obj: AttributeEntity) = 0L
        override fun insertListOfItems(items: List<AttributeEntity>) = emptyArray<Long>()
        override fun update(obj: AttributeEntity) {}
        override fun updateListOfItems(items: List<AttributeEntity>) {}
        override fun delete(obj: AttributeEntity) {}
    }

    private val api = object : ApplicationUserApi {
        override val systemInfo = SystemInfo
        override fun openEvent(onFailure: (Exception) -> Unit, onResponse: (CurrentRevenueXUserDto?) -> Unit) =
            onResponse(CurrentRevenueXUserDto("app-demo", "user-1", 1L, 2L, 3L))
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
        settle()
        assertEquals("user-1", manager.revenueXUser.value?.user?.revenueXId)
        assertEquals("user-1", SystemInfo.revenueXUserId)
    }
}
