/*
 * Generic insert, update and delete operations inherited by entity DAOs.
 */
package tr.com.ixtetra.core.db.dao

import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Update

internal interface BaseDao<T> {
    /**
     * REPLACE swaps a conflicting row for the new one, and the returned Long is the inserted row
     * id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(obj: T): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertListOfItems(items: List<T>): Array<Long>

    @Update
    fun update(obj: T)

    @Update
    fun updateListOfItems(items: List<T>)

    @Delete
    fun delete(obj: T)
}
