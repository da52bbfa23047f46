/*
 * Room table of user records with two string ids and three timestamps, with createdAt defaulting
 * to when the object is built. The companion constants name the table and columns, so other code
 * such as AttributeEntity's foreign key refers to them without raw strings.
 */
package tr.com.ixtetra.core.db.entity

import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import kotlinx.parcelize.Parcelize
import tr.com.ixtetra.core.utils.Converters
import java.util.Date

@Parcelize
@Entity(
    tableName = UserEntity.TABLE_USER_NAME
)
/**
 * Placed on the class so Converters covers every Date field, which Room cannot store on its own.
 */
@TypeConverters(value = [Converters::class])
data class UserEntity(
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0,
    var applicationId: String? = null,
    var revenueXId: String? = null,
    var createdAt: Date? = Date(),
    var updatedAt: Date? = null,
    var lastSeenDate: Date? = null
) : Parcelable {
    companion object {
        /**
         * Must equal the id property name, because AttributeEntity's foreign key points at this
         * column.
         */
        const val USER_ID = "id"
        const val USER_DEFAULT_ID_VALUE = 1

        const val USER_APPLICATION_ID = "applicationId"
        const val USER_DEFAULT_APPLICATION_ID_VALUE = -1

        const val USER_REVENUEX_ID = "revenueXId"
        const val USER_DEFAULT_REVENUEX_ID_VALUE = -1

        const val USER_CREATED_AT = "createdAt"
        const val USER_DEFAULT_CREATED_AT_VALUE = 0

        const val USER_UPDATED_AT = "updatedAt"
        const val USER_DEFAULT_UPDATED_AT_VALUE = 0

        const val USER_LAST_SEEN_DATE = "lastSeenDate"
        const val USER_DEFAULT_LAST_SEEN_DATE_VALUE = 0

        const val TABLE_USER_NAME = "User"
    }
}
