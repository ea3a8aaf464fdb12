/*
 * Gives every DownloadListener callback an empty body, so a subclass overrides only the events it
 * needs and silently ignores the rest.
 */
package com.transsion.base.download.listener

import com.transsion.base.download.db.DownloadTaskBean

open class SimpleDownloadListener : DownloadListener {

    override fun onWaited(bean: DownloadTaskBean) {}

    override fun onPrepareStart(bean: DownloadTaskBean) {}

    override fun onPaused(bean: DownloadTaskBean) {}

    override fun onDownloading(bean: DownloadTaskBean) {}

    override fun onRemoved(bean: DownloadTaskBean) {}

    override fun onDownloadSuccess(bean: DownloadTaskBean) {}

    override fun onDownloadFailed(bean: DownloadTaskBean, exception: DownloadException?) {}
}
