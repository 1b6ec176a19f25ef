/*
 * The Room database for the key_values table, kept as one instance per process.
 * getDatabase(context) builds it once, using the application context so no activity is held.
 * getDatabase() only returns that instance, or null if it was never built, so the context overload
 * must run first.
 */
package com.velnotix.yisuobao.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [KeyValue::class], version = 1, exportSchema = false)
abstract class YsbDatabase : RoomDatabase() {

    protected abstract fun getKeyValueDao(): KeyValueDao

    /**
     * lazy makes one repository per database instance, on first access.
     */
    val keyValueRepo: KeyValueRepo by lazy {
        KeyValueRepo(getKeyValueDao())
    }

    companion object {
        @Volatile
        private var INSTANCE: YsbDatabase? = null

        fun getDatabase(): YsbDatabase? {
            return INSTANCE
        }

        fun getDatabase(context: Context): YsbDatabase {
            // The second null check inside the lock stops two threads that both saw null from each
            // building a database.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room
                    .databaseBuilder(
                        context.applicationContext,
                        YsbDatabase::class.java,
                        "ysb"
                    )
                    .addMigrations()
                    .build()
                    .also { INSTANCE = it }
            }
        }
    }

}
