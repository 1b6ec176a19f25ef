/*
 * Fetches the caller's lock list with a GET to "/lock" and turns the response body into a list of
 * LockData. The send method builds the request through the HttpApi base and sends it with the
 * shared HttpApi.auth client. LockData holds one lock entry along with its grant details, and
 * Filter holds the time windows attached to a grant.
 */
package com.velnotix.yisuobao.network.lock

import com.google.gson.annotations.SerializedName
import com.velnotix.yisuobao.network.HttpApi
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod

class GetLockListApi() : HttpApi<List<GetLockListApi.LockData>>(HttpMethod.Get, "/lock") {
    override suspend fun send(): List<LockData> {
        // The HttpStatement runs the request that getRequest builds from the method and path given
        // to the superclass. receive then reads the body as the declared List<LockData> return
        // type.
        return HttpStatement(getRequest(), HttpApi.auth).receive()
    }

    /**
     * Constructor fields map the keys every entry is read with, and the response key "type" lands
     * in userType. The body properties below hold optional grant and usage details.
     */
    data class LockData(
            @SerializedName("lock_id") var lockId: Int,
            @SerializedName("lock_type") var lockType: String,
            @SerializedName("lock_name") var lockName: String,
            @SerializedName("lock_sn") var lockSn: String,
            @SerializedName("type") var userType: String
    ) {
        @SerializedName("add_time")
        var addTime: String? = null
        @SerializedName("grant_owner_id")
        var grantOwnerId: Int = 0
        @SerializedName("grant_owner_name")
        var grantOwnerName: String? = null
        @SerializedName("ble_sign_key")
        var bleKey: String? = null
        @SerializedName("last_unlock_datetime")
        var lastUnlockTime: String? = null
        @SerializedName("unlock_times")
        var unlockCount: Int? = null
        @SerializedName("grant_id")
        var grantId: Long = 0
        @SerializedName("grant_msg")
        var grantMsg: String? = null
        @SerializedName("grant_start_at")
        var grantStartTime: String? = null
        @SerializedName("grant_end_at")
        var grantEndTime: String? = null
        /**
         * The "filters" key holds the grant's time windows, and it stays null when the response
         * omits it.
         */
        @SerializedName("filters")
        var grantFilter: List<Filter>? = null
    }

    /**
     * One time window of a grant, read with start_at and end_at mapped to startTime and endTime;
     * week is kept as the raw string received.
     */
    data class Filter(
            var id: Long,
            var gid: Long,
            @SerializedName("start_at") var startTime: String,
            @SerializedName("end_at") var endTime: String,
            var week: String
    )
}
