package com.velnotix.yisuobao.network.user.data

import com.velnotix.yisuobao.network.VelnotixAuth

data class TokenData(
        val access_token: String,
        val token_type: String,
        val expires_in: Long,
        val refresh_token: String
) {

    /**
     * Wraps this response with the given timestamp in a VelnotixAuth.Token.
     */
    fun toToken(timestamp: Long) : VelnotixAuth.Token {
        return VelnotixAuth.Token(this, timestamp)
    }

}
