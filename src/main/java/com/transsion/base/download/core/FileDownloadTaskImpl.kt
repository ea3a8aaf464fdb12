package com.transsion.base.download.core

import android.os.Build
import com.blankj.utilcode.util.NetworkUtils
import com.transsion.base.download.BaseDownloadManager
import com.transsion.base.download.constant.DownloadState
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

/**
 * 获取文件大小，切割多任务
 * 计算叠加多任务进度、开始、暂停逻辑
 */
class FileDownloadTaskImpl(private val taskBean: DownloadTaskBean) : IDownloadTask {

    /**
     * Timing values are in milliseconds, and PROGRESS_TIME_SMALL_SIZE is a byte count of 10 MiB
     * (10485760). Together they set how often calculateProgress reports progress.
     */
    companion object {
        private const val RANGE_COUNT = 6
        const val PROGRESS_TIME = 1000L
        const val PROGRESS_TIME_SMALL = 500L
        const val PROGRESS_TIME_SMALL_SIZE = 1024 * 1024 * 10
    }

    /**
     * Holds the bytes read so far across all ranges of this task. splitRange resets it, resumed
     * ranges add their stored progress to it, and sendProgress compares it with taskBean.size to
     * decide when the task is complete.
     */
    private val totalProgress = AtomicLong(0)
    /**
     * One callback object is shared by every range that splitRange starts, so each range's reads
     * add into the same counter.
     */
    private val rangeCallback = object : RangeCallback {
        override fun addProgress(byteRead: Int) {
            totalProgress.addAndGet(byteRead.toLong())
        }

        // Nothing happens when a single range finishes; completion is detected only when
        // sendProgress sees the byte total reach the file size.
        override fun onFinish(taskRangeBean: DownloadRangeBean) {
        }

        override fun onError(exception: Exception, httpCode: Int?, errorMessage: String?) {
            // Only the first failing range reports the error and stops the others
            if (!taskBean.breakDownload) {
                taskBean.breakCurrentDownload()
                // The callback is not a suspend function, so onDownloadError is launched on the
                // manager scope. Code 9 is the same fallback that startDownload uses for failures
                // that are not I/O errors.
                BaseDownloadManager.scope.launch {
                    onDownloadError(
                        DownloadException.getIOExceptionCode(exception, 9),
                        httpCode ?: 0,
                        errorMessage,
                    )
                }
            }
        }
    }

    /**
     * Sends a HEAD request to learn the file size, saves it on first use, then splits the download
     * into ranges. Error codes used here: 2 for a bad URL, 6 for a size that is zero or less, and
     * 9 for a non-200/206 reply or any other failure.
     */
    override suspend fun startDownload() {
        var httpCode = 0
        var conn: HttpURLConnection? = null
        try {
            val url = URL(taskBean.url)
            conn = url.openConnection() as HttpURLConnection
            conn.instanceFollowRedirects = true
            conn.requestMethod = "HEAD"
            // Asking for identity encoding makes Content-Length describe the raw bytes rather than
            // a compressed body.
            conn.setRequestProperty("Accept-Encoding", "identity")
            addHeader(conn)
            conn.connect()
            httpCode = conn.responseCode
            if (httpCode == HttpURLConnection.HTTP_OK || httpCode == HttpURLConnection.HTTP_PARTIAL) {
                // contentLengthLong needs API 24. The int contentLength is -1 when the header is
                // missing, which leads to error 6 below.
                val fileSize = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    conn.contentLengthLong
                } else {
                    conn.contentLength.toLong()
                }
                conn.disconnect()
                DownloadLog.d(BaseDownloadManager.TAG, "获取file ${taskBean.url} size $fileSize", true)
                if (fileSize > 0) {
                    ensureDirectoryExists()
                    // The size is stored only while it is still 0, so a resumed task keeps its
                    // earlier size, and the stored ranges are checked against that size.
                    if (taskBean.size == 0L) {
                        taskBean.size = fileSize
                        BaseDownloadManager.downloadDao.updateTaskSize(taskBean.taskId, fileSize)
                    }
                    // Only a task still in START moves to DOWNLOADING and gets its ranges started;
                    // if the status changed during the HEAD request, nothing is downloaded.
                    if (taskBean.status == DownloadState.START) {
                        taskBean.changeStatus(DownloadState.DOWNLOADING)
                        splitRange()
                    }
                } else {
                    onDownloadError(6, httpCode, "error fileSize $fileSize")
                }
            } else {
                onDownloadError(9, httpCode, conn.responseMessage)
            }
        } catch (e: MalformedURLException) {
            onDownloadError(2, httpCode, e.message)
        } catch (e: IOException) {
            onDownloadError(DownloadException.getIOExceptionCode(e, 9), httpCode, e.message)
        } catch (e: Exception) {
            onDownloadError(9, httpCode, e.message)
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Creates the missing parent directories of the target path and reports code 1 if mkdirs
     * fails.
     */
    private suspend fun ensureDirectoryExists() {
        val filePath = taskBean.path
        val fileDir = File(filePath)
        val fileParentDir = fileDir.parentFile
        if (fileParentDir != null && !fileParentDir.exists()) {
            val success = fileParentDir.mkdirs()
            if (!success) {
                onDownloadError(1, 0, "create file failed ${fileParentDir.path}")
            }
        }
    }

    /**
     * Code 5 is reported as code 10 "noNetWork" when NetworkUtils says no network is available;
     * otherwise the given code is kept. The HTTP code is attached and the task moves to ERROR.
     */
    private suspend fun onDownloadError(code: Int, httpCode: Int, message: String?) {
        var e: DownloadException? = null
        if (code == 5) {
            if (!NetworkUtils.isAvailable()) {
                e = DownloadException(10, "noNetWork")
            }
        }
        if (e == null) {
            e = DownloadException(code, message)
        }
        e.responseCode = httpCode
        taskBean.exception = e
        taskBean.changeStatus(DownloadState.ERROR)
        DownloadLog.e(
            BaseDownloadManager.TAG,
            "DownloadError ${taskBean.url} code:$code http:$httpCode message$message",
            true
        )
    }

    private fun addHeader(conn: HttpURLConnection) {
        taskBean.header?.forEach {
            conn.addRequestProperty(it.key, it.value)
        }
    }

    private suspend fun splitRange() {
        val dao = BaseDownloadManager.downloadDao
        val ranges = dao.getDownloadRangeList(taskBean.taskId)?.sortedBy { it.endRange }
        totalProgress.set(0)
        // Resume from stored ranges if they cover the whole file
        if (!ranges.isNullOrEmpty() && ranges.last().endRange == taskBean.size - 1) {
            ranges.forEach {
                downloadRange(it, taskBean, rangeCallback)
                // A resumed range adds the bytes it already stored, so the total counts data
                // written before the pause.
                totalProgress.addAndGet(it.progress)
            }
            calculateProgress()
            return
        }
        val fileSize = taskBean.size
        // Example: 30 MiB (31457280 bytes) gives 3 ranges with perSize 10485760: 0..10485759,
        // 10485760..20971519 and 20971520..31457279.
        val rangeCount = getRangeCount(fileSize)
        val perSize = fileSize / rangeCount
        for (i in 0 until rangeCount) {
            val start = i * perSize
            // The last range runs to fileSize - 1, so it takes any remainder left by the integer
            // division.
            val end = if (i == rangeCount - 1) fileSize - 1 else (start + perSize - 1)
            val taskRangeBean = DownloadRangeBean(taskId = taskBean.taskId, url = taskBean.url, startRange = start, endRange = end)
            // The range is read back by its inserted id, so downloadRange receives the stored row.
            val rangeId = dao.insertRange(taskRangeBean)
            downloadRange(dao.getDownloadRange(rangeId), taskBean, rangeCallback)
        }
        calculateProgress()
    }

    private fun calculateProgress() {
        // Polls until the status leaves DOWNLOADING. The status is checked again after each delay,
        // so a pause or error during the sleep sends no extra progress.
        BaseDownloadManager.scope.launch {
            while (taskBean.status == DownloadState.DOWNLOADING) {
                if (taskBean.size > PROGRESS_TIME_SMALL_SIZE) {
                    delay(PROGRESS_TIME)
                } else {
                    delay(PROGRESS_TIME_SMALL)
                }
                if (taskBean.status == DownloadState.DOWNLOADING) {
                    sendProgress()
                }
            }
        }
    }

    private suspend fun sendProgress() {
        val progress = totalProgress.get()
        // Once all bytes are counted, the task completes and its ranges are deleted, so a later
        // start splits the file fresh.
        if (progress >= taskBean.size) {
            taskBean.updateProgress(progress)
            taskBean.changeStatus(DownloadState.COMPLETED)
            BaseDownloadManager.downloadDao.deleteRangeByTaskId(taskBean.taskId)
        } else {
            taskBean.updateProgress(progress.coerceAtMost(taskBean.size))
        }
    }

    private fun getRangeCount(fileSize: Long): Int {
        return when {
            // Files over 100 MiB use RANGE_COUNT ranges, files over 20 MiB use 3, and smaller
            // files use a single range.
            fileSize > 1024 * 1024 * 100 -> RANGE_COUNT
            fileSize > 1024 * 1024 * 20 -> 3
            else -> 1
        }
    }

    /**
     * Stops the running ranges and then sends the current progress. If that send finds every byte
     * written, the task becomes COMPLETED and callback is skipped.
     */
    override suspend fun pause(callback: suspend () -> Unit) {
        taskBean.breakCurrentDownload()
        if (taskBean.status == DownloadState.DOWNLOADING) {
            sendProgress()
        }
        if (taskBean.status != DownloadState.COMPLETED) {
            callback()
        }
    }
}
