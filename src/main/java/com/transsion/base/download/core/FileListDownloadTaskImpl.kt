/*
 * Downloads a task made of several child files, fetching up to six of them at once and reporting
 * one combined progress. startDownload loads the child rows, queues the unfinished ones, seeds the
 * byte counter from the progress already saved, and starts the first batch of files. Each file
 * first gets a HEAD request to learn its size and then goes to downloadRange as a single range.
 * The range callback adds bytes to the counter, starts the next queued file when one finishes, and
 * turns the first range failure into a task error. A coroutine reports progress once a second and
 * marks the task completed when the work is done.
 */
package com.transsion.base.download.core

import android.os.Build
import com.blankj.utilcode.util.NetworkUtils
import com.transsion.base.download.BaseDownloadManager
import com.transsion.base.download.constant.DownloadState
import com.transsion.base.download.db.DownloadChildFileBean
import com.transsion.base.download.db.DownloadDao
import com.transsion.base.download.db.DownloadRangeBean
import com.transsion.base.download.db.DownloadTaskBean
import com.transsion.base.download.listener.DownloadException
import com.transsion.base.download.log.DownloadLog
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class FileListDownloadTaskImpl(private val taskBean: DownloadTaskBean) : IDownloadTask {

    companion object {
        private const val PROGRESS_TIME: Long = 1000
        /**
         * Maximum number of child files in runningQueue at once.
         */
        private const val FILE_COUNT = 6
    }

    private val downloadDao: DownloadDao = BaseDownloadManager.downloadDao
    /**
     * Files still waiting to start, in the order the DAO returned them.
     */
    private val taskQueue: ArrayDeque<DownloadChildFileBean> = ArrayDeque()
    /**
     * Files handed to downloadRange and not yet finished; onFinish removes entries here.
     */
    private val runningQueue: ArrayDeque<DownloadChildFileBean> = ArrayDeque()
    /**
     * Bytes across all child files, including progress saved before this run, so the total
     * survives a resume.
     */
    private val totalProgress = AtomicLong(0)

    override suspend fun startDownload() {
        val fileList = downloadDao.getChildFileList(taskBean.taskId)
        if (fileList.isNullOrEmpty()) {
            onDownloadError(6, 0, "no file")
            return
        } else {
            var totalSize = 0L
            fileList.forEach {
                // A file is queued if it has no progress or less progress than its size; a file
                // with size 0 and progress 0 is queued so its size can be learned later.
                if (it.progress == 0L || it.progress < it.size) {
                    taskQueue.add(it)
                }
                totalSize += it.size
            }
            if (taskQueue.isEmpty()) {
                taskBean.changeStatus(DownloadState.COMPLETED)
                return
            }
            if (taskBean.size == 0L) {
                taskBean.size = totalSize
                BaseDownloadManager.downloadDao.updateTaskSize(taskBean.taskId, totalSize)
            }
            // Progress is summed over every file, finished ones included, because their bytes
            // still count toward the task size.
            totalProgress.set(0)
            fileList.forEach {
                totalProgress.addAndGet(it.progress)
            }
        }
        taskBean.breakDownload = false
        taskBean.changeStatus(DownloadState.DOWNLOADING)
        // Each call starts at most one file, so this fills up to FILE_COUNT slots; with only 3
        // pending files the last three calls return at once.
        for (i in 0 until FILE_COUNT) {
            executeNext()
        }
        calculateProgress()
    }

    /**
     * Moves the next queued file into runningQueue, probes it with HEAD, records its size if it
     * was unknown, and passes it to downloadRange. Every failure path ends in onDownloadError,
     * which sets the task to ERROR.
     */
    private suspend fun executeNext() {
        if (taskQueue.isEmpty()) return
        if (runningQueue.size >= FILE_COUNT) return
        val fileBean = taskQueue.removeFirst()
        runningQueue.add(fileBean)
        var connection: HttpURLConnection? = null
        var responseCode = 0
        try {
            connection = URL(fileBean.url).openConnection() as HttpURLConnection
            connection.apply {
                instanceFollowRedirects = true
                // HEAD is used so only the headers, including the length, are fetched.
                requestMethod = "HEAD" // 使用HEAD以避免下载内容
                // Identity encoding keeps the reported length equal to the bytes on disk rather
                // than a compressed size.
                setRequestProperty("Accept-Encoding", "identity")
            }
            addHeader(connection)
            connection.connect()
            responseCode = connection.responseCode
            var fileSize = 0L
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
                fileSize = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    connection.contentLengthLong
                } else {
                    connection.contentLength.toLong()
                }
                connection.disconnect()
                DownloadLog.d(BaseDownloadManager.TAG, "获取file ${fileBean.url} size $fileSize", true)
                // Either a size from the server or one saved earlier is enough to go on. If both
                // are 0, the file cannot be given a range, so the task fails with code 6.
                if (fileSize > 0 || fileBean.size > 0) {
                    if (!ensureDirectoryExists(fileBean.path)) return
                    if (fileBean.size == 0L) {
                        fileBean.size = fileSize
                        BaseDownloadManager.downloadDao.updateChildTaskSize(fileBean.fileId, fileSize)
                        // A size learned here counts toward the task, which is not done before it.
                        synchronized(taskBean) { taskBean.size += fileSize }
                        BaseDownloadManager.downloadDao.updateTaskSize(taskBean.taskId, taskBean.size)
                    }
                } else {
                    onDownloadError(
                        6,
                        responseCode,
                        "error fileSize $fileSize"
                    )
                    return
                }
            } else {
                onDownloadError(
                    9,
                    responseCode,
                    connection.responseMessage
                )
                return
            }
            // The range spans the whole file, from 0 to size - 1, and starts at the saved
            // progress. For example, size 1000 and progress 400 give 0..999 starting from 400.
            val childRange: DownloadRangeBean = fileBean.let {
                DownloadRangeBean(
                    it.fileId,
                    it.taskId,
                    it.url,
                    0,
                    it.size - 1,
                    it.progress
                ).apply {
                    path = it.path
                    childFile = true
                }
            }
            downloadRange(childRange, taskBean, rangeCallback)
        } catch (e: MalformedURLException) {
            onDownloadError(2, responseCode, e.message)
        } catch (e: IOException) {
            // The IO error is mapped to a specific code when DownloadException recognises it,
            // otherwise 9.
            val code = DownloadException.getIOExceptionCode(e, 9)
            onDownloadError(code, responseCode, e.message)
        } catch (e: Exception) {
            onDownloadError(9, responseCode, e.message)
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Stops the running ranges and flushes the current progress. The callback is skipped if that
     * flush found the task complete.
     */
    override suspend fun pause(callback: suspend () -> Unit) {
        taskBean.breakCurrentDownload()
        if (taskBean.status == DownloadState.DOWNLOADING) {
            sendProgress()
        }
        if (taskBean.status == DownloadState.COMPLETED) {
            return
        }
        callback()
    }

    private val rangeCallback = object : RangeCallback {
        override fun addProgress(byteRead: Int) {
            totalProgress.addAndGet(byteRead.toLong())
        }

        override fun onError(exception: Exception, httpCode: Int?, errorMessage: String?) {
            // Only the first failure is reported. Once breakDownload is set, failures from the
            // other running files are ignored.
            if (!taskBean.breakDownload) {
                taskBean.breakCurrentDownload()
                BaseDownloadManager.scope.launch {
                    onDownloadError(DownloadException.getIOExceptionCode(exception, 9), httpCode ?: 0, errorMessage)
                }
            }
        }

        override fun onFinish(taskRangeBean: DownloadRangeBean) {
            // The running entry is matched by comparing its fileId with the range's rangeId, which
            // executeNext filled from fileId. The freed slot is then given to the next queued
            // file.
            BaseDownloadManager.scope.launch {
                val iterator = runningQueue.iterator()
                while (iterator.hasNext()) {
                    val item = iterator.next()
                    if (item.fileId == taskRangeBean.rangeId) {
                        iterator.remove()
                    }
                }
                executeNext()
            }
        }
    }

    /**
     * Polls once per PROGRESS_TIME while the task is DOWNLOADING. The status is checked again
     * after the delay, so a pause or error during the wait sends no extra report.
     */
    private fun calculateProgress() {
        BaseDownloadManager.scope.launch {
            while (taskBean.status == DownloadState.DOWNLOADING) {
                delay(PROGRESS_TIME)
                if (taskBean.status == DownloadState.DOWNLOADING) {
                    sendProgress()
                } else {
                    break
                }
            }
        }
    }

    private suspend fun sendProgress() {
        val total = totalProgress.get()  //当前进度+下载完成进度
        // Completion is decided by bytes reaching the task size once every file has finished, as
        // a file's size may still be unknown until its turn; the per-file rows are then deleted.
        if (total >= taskBean.size && taskQueue.isEmpty() && runningQueue.isEmpty()) {
            taskBean.updateProgress(total)
            taskBean.changeStatus(DownloadState.COMPLETED)
            BaseDownloadManager.downloadDao.deleteChildByTaskId(taskBean.taskId)
        } else {
            // The reported value is capped at the task size. For example, size 500 with 520 bytes
            // counted while a file is still running reports 500.
            taskBean.updateProgress(total.coerceAtMost(taskBean.size))
        }
    }

    /**
     * Adds every entry of the task's optional header map, appending rather than replacing values,
     * after the fixed properties set above.
     */
    private fun addHeader(connection: HttpURLConnection) {
        taskBean.header?.entries?.forEach {
            connection.addRequestProperty(it.key, it.value)
        }
    }

    /**
     * Stores the error on the task, stops its ranges and sets ERROR. Code 5 is reported as code 10
     * when NetworkUtils finds no network.
     */
    private suspend fun onDownloadError(code: Int, responseCode: Int, mes: String?) {
        var exception = DownloadException(code, mes)
        if (code == 5 && !NetworkUtils.isAvailable()) {
            exception = DownloadException(10, "noNetWork")
        }
        exception.responseCode = responseCode
        taskBean.exception = exception
        taskBean.breakCurrentDownload()
        taskBean.changeStatus(DownloadState.ERROR)
        DownloadLog.e(BaseDownloadManager.TAG, "DownloadError ${taskBean.url} code:$code http:$responseCode message$mes", true)
    }

    /**
     * Returns true when the parent directory exists, is created, or the path has no parent. When
     * mkdirs fails, the error is raised from a separate coroutine and false is returned at once.
     */
    private fun ensureDirectoryExists(filePath: String): Boolean {
        val file = File(filePath)
        val dir: File = file.parentFile ?: return true
        if (!dir.exists()) {
            val created = dir.mkdirs()
            if (!created) {
                BaseDownloadManager.scope.launch {
                    onDownloadError(
                        1,
                        0,
                        "create file failed ${dir.path}"
                    )
                }
                return false
            }
        }
        return true
    }
}
