/*
 * Room table of name/value string pairs, each owned by one User row through userId; the cascading
 * foreign key deletes a user's attributes with it, and @Parcelize lets rows travel in Bundles.
 */
package tr.com.ixtetra.core.db.entity

import android.os.Parcelable
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey
import kotlinx.parcelize.Parcelize

@Parcelize
@Entity(
    tableName = AttributeEntity.TABLE_ATTRIBUTE_NAME,
    foreignKeys = [
        ForeignKey(
            entity = UserEntity::class,
            parentColumns = [UserEntity.USER_ID],
            childColumns = [AttributeEntity.ATTRIBUTE_USER_ID],
            onDelete = ForeignKey.CASCADE
        )
    ]
)
data class AttributeEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    var userId: Long = 0,
    val name: String?,
    val value: String?
) : Parcelable {
    companion object {
        /**
         * Must equal the userId property name, which Room uses as the column name.
         */
        const val ATTRIBUTE_USER_ID = "userId"
        const val TABLE_ATTRIBUTE_NAME = "Attribute"
    }
}
