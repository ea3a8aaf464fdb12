/*
 * Contract for a download task with suspending start and pause operations.
 */
package com.transsion.base.download.core

interface IDownloadTask {

    suspend fun startDownload()

    suspend fun pause(callback: (suspend () -> Unit))
}
