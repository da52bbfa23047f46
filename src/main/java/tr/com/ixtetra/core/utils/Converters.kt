/*
 * Room converters between nullable Date and epoch-millisecond Long, with null mapping to null.
 */
package tr.com.ixtetra.core.utils

import androidx.room.TypeConverter
import java.util.Date

class Converters {
    @TypeConverter
    fun fromTimestamp(value: Long?): Date? {
        return if (null == value) null else Date(value)
    }

    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? {
        return date?.time
    }
}
