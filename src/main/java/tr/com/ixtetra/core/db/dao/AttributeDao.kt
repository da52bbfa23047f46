/*
 * Room access for AttributeEntity rows: BaseDao's insert, update and delete, plus clearing the
 * Attribute table.
 */
package tr.com.ixtetra.core.db.dao

import androidx.room.Dao
import androidx.room.Query
import tr.com.ixtetra.core.db.entity.AttributeEntity

@Dao
internal interface AttributeDao : BaseDao<AttributeEntity> {

    @Query("DELETE FROM Attribute")
    fun clear()

}
