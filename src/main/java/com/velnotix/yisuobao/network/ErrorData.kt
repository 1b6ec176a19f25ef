/*
 * Error response body; Gson reads JSON key error_code into errorCode.
 */
package com.velnotix.yisuobao.network

import com.google.gson.annotations.SerializedName

data class ErrorData(
    @SerializedName("error_code")
    val errorCode: Int = 0,

    val message: String? = null
)
