/*
 * Wraps the key-value DAO with convenience setters and an install UUID created on first use, and
 * names the keys stored in the table.
 */
package com.velnotix.yisuobao.database

import java.util.UUID

class KeyValueRepo(
    private val dao: KeyValueDao
) {

    suspend fun getValue(key: String): String? {
        return dao.getValue(key)
    }

    suspend fun setValue(keyValue: KeyValue) {
        dao.setValue(keyValue)
    }

    suspend fun setValue(key: String, value: String?) {
        setValue(KeyValue(key, value))
    }

    /**
     * A null result covers both a missing row and a row stored as null, so either case makes a new
     * random UUID and saves it. Later calls then return that same value.
     */
    suspend fun getUuid(): String {
        var uuid = getValue(KEY_UUID)
        if (uuid == null) {
            uuid = UUID.randomUUID().toString()
            setValue(KEY_UUID, uuid)
        }
        return uuid
    }

    companion object {
        const val KEY_UUID = "uuid"


        const val KEY_HTTP_API_TOKEN = "http_api_token"


        const val KEY_USER_CALLING_CODE = "user_calling_code"


        const val KEY_USER_PHONE = "user_phone"


        const val KEY_USER_PASSWORD = "user_password"


    }

}
