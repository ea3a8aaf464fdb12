/*
 * Declares the callbacks through which a download task's state changes are reported; each gets the
 * task bean, and a failure also gets a possibly null exception.
 */
package com.transsion.base.download.listener

import com.transsion.base.download.db.DownloadTaskBean

interface DownloadListener {

    fun onWaited(bean: DownloadTaskBean)

    fun onPrepareStart(bean: DownloadTaskBean)

    fun onPaused(bean: DownloadTaskBean)

    fun onDownloading(bean: DownloadTaskBean)

    fun onRemoved(bean: DownloadTaskBean)

    fun onDownloadSuccess(bean: DownloadTaskBean)

    fun onDownloadFailed(bean: DownloadTaskBean, exception: DownloadException?)

}
