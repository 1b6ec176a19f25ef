/*
 * Room access to key_values: reads one value by key, and inserts a row that replaces any existing
 * row with the same key. The column name is quoted because key is an SQL keyword.
 */
package com.velnotix.yisuobao.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface KeyValueDao {

    @Query("select value from key_values where `key` = :key")
    suspend fun getValue(key: String): String?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun setValue(keyValue: KeyValue)

}
