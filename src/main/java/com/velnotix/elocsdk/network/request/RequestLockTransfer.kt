/*
 * Sends a POST to /lock/transfer with the lock id, zone and phone. On a 200 result, it removes
 * that lock from the local data store.
 */
package com.velnotix.elocsdk.network.request

import com.velnotix.elocsdk.data.DataManager
import com.velnotix.elocsdk.network.HttpRequest
import com.velnotix.elocsdk.network.HttpTask
import com.velnotix.elocsdk.network.UrlParams

class RequestLockTransfer(val lockId: Int, zone: String, username: String) : HttpRequest(
    "POST",
    "/lock/transfer",
    UrlParams(
        "lid",
        lockId
    ).addParam("zone", zone).addParam("phone", username)
), HttpTask.Callback {
    override fun call(requestCode: Int, resultCode: Int, data: Any?) {
        // Any other result code leaves local data untouched, so the lock stays in the local store.
        if(resultCode != 200) return

        DataManager.getInstance()?.deleteLockById(lockId)
    }
}
