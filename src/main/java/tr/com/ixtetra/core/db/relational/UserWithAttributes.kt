/*
 * Room relation that loads a user row together with the attribute rows whose user-id column
 * matches it, and can overwrite both from a network user DTO in place.
 */
package tr.com.ixtetra.core.db.relational

import androidx.room.Embedded
import androidx.room.Relation
import tr.com.ixtetra.applicationuser.network.CurrentRevenueXUserDto
import tr.com.ixtetra.core.db.entity.AttributeEntity
import tr.com.ixtetra.core.db.entity.UserEntity
import tr.com.ixtetra.core.utils.toDate

data class UserWithAttributes(
    @Embedded val user: UserEntity,
    @Relation(
        parentColumn = UserEntity.USER_ID,
        entityColumn = AttributeEntity.ATTRIBUTE_USER_ID
    )
    var attributes: List<AttributeEntity> = emptyList()
) {

    /**
     * Mutates this object and returns the same instance for chaining; the entity's own user id is
     * left untouched, and each date becomes null when the DTO field is null.
     */
    internal fun update(user: CurrentRevenueXUserDto): UserWithAttributes {
        this.user.applicationId = user.applicationId
        this.user.revenueXId = user.revenueXId
        this.user.createdAt = user.createdAt?.toDate()
        this.user.updatedAt = user.updatedAt?.toDate()
        this.user.lastSeenDate = user.lastSeenDate?.toDate()

        // Replaces the whole list rather than merging; each new entity is built from name and
        // value alone.
        this.attributes = user.attributes.map { attribute ->
            AttributeEntity(
                name = attribute.name,
                value = attribute.value
            )
        }
        return this
    }

}
