/*
 * Receives events from one range download: bytes read, final error and completion.
 */
package com.transsion.base.download.core

import com.transsion.base.download.db.DownloadRangeBean

interface RangeCallback {
    fun addProgress(byteRead: Int)

    fun onError(exception: Exception, httpCode: Int?, errorMessage: String?)

    fun onFinish(taskRangeBean: DownloadRangeBean)

}
