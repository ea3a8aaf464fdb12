package com.transsion.base.download.listener

import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Codes: 1 folder not created, 2 malformed url, 5 network, 6 no size or no file, 9 other,
 * 10 no network.
 */
class DownloadException(val code: Int, message: String?) : Exception(message) {

    var responseCode: Int = 0

    companion object {
        /**
         * 5 when the network connection failed, otherwise the given default.
         */
        fun getIOExceptionCode(e: Exception, default: Int): Int {
            return when (e) {
                is SocketException, is SocketTimeoutException, is UnknownHostException -> 5
                else -> default
            }
        }
    }
}
