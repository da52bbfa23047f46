/*
 * Builds one shared Room database for user and attribute entities on the first request and returns
 * that same instance afterwards. getDatabase checks a volatile field, then builds inside a lock. A
 * creation callback seeds one default user row in a transaction. Schema changes fall back to
 * destructive migration, which drops stored data.
 */
package tr.com.ixtetra.core.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.sqlite.db.SupportSQLiteDatabase
import tr.com.ixtetra.core.Constants
import tr.com.ixtetra.core.db.dao.AttributeDao
import tr.com.ixtetra.core.db.dao.UserDao
import tr.com.ixtetra.core.db.entity.AttributeEntity
import tr.com.ixtetra.core.db.entity.UserEntity
import tr.com.ixtetra.core.utils.Converters

@Database(entities = [UserEntity::class, AttributeEntity::class], version = 1, exportSchema = false)
@TypeConverters(Converters::class)
internal abstract class RevXRoomDatabase : RoomDatabase() {
    abstract fun userDao(): UserDao
    abstract fun attributeDao(): AttributeDao

    companion object {
        /**
         * Volatile makes the write done inside the lock visible to threads that read it on the
         * unlocked fast path.
         */
        @Volatile
        private var INSTANCE: RevXRoomDatabase? = null

        /**
         * The elvis returns an already built instance without locking. Otherwise the build runs
         * inside synchronized(this), so only one instance is created.
         */
        fun getDatabase(context: Context): RevXRoomDatabase {
            return INSTANCE ?: synchronized(this) {
                // Another thread may have built it while this one waited for the lock.
                INSTANCE?.let { return it }
                // The application context keeps the singleton from holding a short-lived context.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    RevXRoomDatabase::class.java,
                    Constants.DATABASE_NAME
                )
                    .fallbackToDestructiveMigration()
                    .addCallback(object : RoomDatabase.Callback() {
                        // Room calls onCreate only when the database file is first created, not on
                        // later opens, so the seeding runs once.
                        override fun onCreate(db: SupportSQLiteDatabase) {
                            super.onCreate(db)

                            db.beginTransaction()
                            createDefaultUserEntity(db)
                            db.setTransactionSuccessful()
                            db.endTransaction()
                        }
                    })
                    .build()
                INSTANCE = instance
                instance
            }
        }

        // Seeds the single placeholder user row when the database is first created
        private fun createDefaultUserEntity(db: SupportSQLiteDatabase) {
            val contentValues = ContentValues().apply {
                put(UserEntity.USER_ID, UserEntity.USER_DEFAULT_ID_VALUE)
                put(UserEntity.USER_APPLICATION_ID, UserEntity.USER_DEFAULT_APPLICATION_ID_VALUE)
                put(UserEntity.USER_REVENUEX_ID, UserEntity.USER_DEFAULT_REVENUEX_ID_VALUE)
                put(UserEntity.USER_CREATED_AT, UserEntity.USER_DEFAULT_CREATED_AT_VALUE)
                put(UserEntity.USER_UPDATED_AT, UserEntity.USER_DEFAULT_UPDATED_AT_VALUE)
                put(UserEntity.USER_LAST_SEEN_DATE, UserEntity.USER_DEFAULT_LAST_SEEN_DATE_VALUE)
            }
            // With CONFLICT_IGNORE, a row that breaks a constraint, such as a duplicate key, is
            // skipped instead of raising an error.
            db.insert(UserEntity.TABLE_USER_NAME, SQLiteDatabase.CONFLICT_IGNORE, contentValues)
        }
    }

}
