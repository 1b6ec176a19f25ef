/*
 * A Room row in key_values: a unique string key with a nullable value.
 */
package com.velnotix.yisuobao.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "key_values")
data class KeyValue(
    @PrimaryKey val key: String,
    val value: String?
) {
}
