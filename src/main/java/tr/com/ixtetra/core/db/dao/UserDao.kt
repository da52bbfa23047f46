/*
 * Room access for User rows, plus clearing them and reading each user with its attributes.
 */
package tr.com.ixtetra.core.db.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import tr.com.ixtetra.core.db.entity.UserEntity
import tr.com.ixtetra.core.db.relational.UserWithAttributes

@Dao
internal interface UserDao : BaseDao<UserEntity> {

    @Transaction
    @Query("SELECT * FROM User")
    fun getUsersWithAttributes(): List<UserWithAttributes>

    @Query("DELETE FROM User")
    fun clear()
}
