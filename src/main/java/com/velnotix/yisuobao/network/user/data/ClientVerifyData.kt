/*
 * Holds a client id and secret that Gson maps to client_id and client_secret; DEFAULT_VERIFY is
 * one shared fixed pair.
 */
package com.velnotix.yisuobao.network.user.data

import com.google.gson.annotations.SerializedName

data class ClientVerifyData(
        @SerializedName("client_id")
        var clientId: String,

        @SerializedName("client_secret")
        var clientKey: String
) {

    companion object {

        val DEFAULT_VERIFY = ClientVerifyData(
                "YOUR_CLIENT_ID",
                "YOUR_CLIENT_SECRET"
        )

    }

}
