/*
 * Downloads one byte range of a task over HTTP into a file at the range's absolute offset.
 * downloadRange runs the work on the shared DownloadExecutor and repeats downloadRangeInner for up
 * to three attempts, one second apart. Each attempt resumes from the saved progress and streams
 * the body to disk. It writes progress to the DAO about once a second and again at the end, and
 * reports through RangeCallback. Setting breakDownload stops both reading and retrying without any
 * callback.
 */
package com.transsion.base.download.core

import com.blankj.utilcode.util.ConvertUtils
import com.transsion.base.download.BaseDownloadManager
import com.transsion.base.download.BaseDownloadManager.TAG
import com.transsion.base.download.db.DownloadRangeBean
import com.transsion.base.download.db.DownloadTaskBean
import com.transsion.base.download.log.DownloadLog
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL

/**
 * Total attempts per range, the first one included; the third failure is reported through onError.
 */
private const val RETRY_COUNT = 3

private const val RETRY_SKIP_TIME = 1000L

private const val BYTE_SIZE = 8192

fun downloadRange(
    rangeBean: DownloadRangeBean, downloadTaskBean: DownloadTaskBean, rangeCallback: RangeCallback,
) {
    //下载文件，分片执行不考虑优先级
    DownloadExecutor.INSTANCE.execute {
        // downloadSuccess is set true at the start of each pass and cleared only on a retryable
        // failure, so the loop ends on success, on the final failure, or when breakDownload is
        // set.
        var downloadSuccess = false
        var errorCount = 0
        while (!downloadSuccess && !downloadTaskBean.breakDownload) {
            downloadSuccess = true
            //中间对象存储变量
            val runtimeInfo = RangeRuntimeInfo()
            try {
                downloadRangeInner(rangeBean, downloadTaskBean, rangeCallback, runtimeInfo)
            } catch (e: Exception) {
                errorCount++
                DownloadLog.e(TAG, "分片任务失败${errorCount}次 ${rangeBean.taskId} ${e.message}", true)
                if (errorCount >= RETRY_COUNT) {
                    //下载失败
                    rangeCallback.onError(
                        e,
                        runtimeInfo.safeGetResponseCode(),
                        e.message,
                    )
                } else {
                    //重连
                    downloadSuccess = false
                    // Blocks the pool thread during the pause. Progress stays in rangeBean, so the
                    // next attempt resumes rather than restarts.
                    Thread.sleep(RETRY_SKIP_TIME)
                }
            } finally {
                runtimeInfo.connection?.disconnect()
                runtimeInfo.connection = null
            }
        }
    }
}

private fun downloadRangeInner(
    rangeBean: DownloadRangeBean,
    downloadTaskBean: DownloadTaskBean,
    rangeCallback: RangeCallback,
    runtimeInfo: RangeRuntimeInfo,
) {
    // Resume point: with startRange 1000 and saved progress 200, the request asks for
    // bytes=1200-endRange. A start past endRange means the range is already complete.
    var offset = rangeBean.progress
    val start = rangeBean.startRange + offset
    val end = rangeBean.endRange
    if (start > end) {
        DownloadLog.d(TAG, "分片任务已完成 ${rangeBean.taskId} from: ${rangeBean.startRange} to: $end offset: $offset")
        return
    }
    DownloadLog.d(TAG, "开始分片任务 ${rangeBean.taskId} from: ${rangeBean.startRange} to: $end offset: $offset")
    val conn = URL(rangeBean.url).openConnection() as HttpURLConnection
    addHeader(downloadTaskBean, conn)
    runtimeInfo.connection = conn
    conn.setRequestProperty(
        "Range",
        "bytes=$start-$end",
    )
    // A 200 answer carries the whole file from byte 0, which fits only a range that is the whole
    // file.
    if (conn.responseCode == HttpURLConnection.HTTP_OK && (start != 0L || conn.getHeaderField("Content-Length") != "${end + 1}")) {
        throw IOException("range not served, HTTP 200")
    }
    var lastTime = System.currentTimeMillis()
    // 下载间速度计算记录
    var lastFileOffset: Long = 0
    conn.inputStream.use { input ->
        RandomAccessFile(rangeBean.path?.takeIf { it.isNotEmpty() } ?: downloadTaskBean.path, "rw").use {
            // Seeks to the absolute resume position, so ranges that share one file do not overlap.
            it.seek(start)
            val buf = ByteArray(BYTE_SIZE)
            var len = 0
            // read returns -1 at the end of the body; a set breakDownload ends the loop after the
            // current buffer is written.
            while (((input.read(buf).also { l -> len = l }) != -1) && !downloadTaskBean.breakDownload) {
                it.write(buf, 0, len)
                offset += len
                rangeCallback.addProgress(len)
                rangeBean.progress = offset
                val skipTime = System.currentTimeMillis() - lastTime
                // Limits DAO writes to about one per second; child-file ranges and ordinary ranges
                // use separate update calls.
                if (skipTime > 1000) {
                    if (rangeBean.isChildFile()) {
                        BaseDownloadManager.downloadDao.updateChildProgress(rangeBean.rangeId, offset)
                    } else {
                        BaseDownloadManager.downloadDao.updateRangeProgress(rangeBean.rangeId, offset)
                    }
                    lastTime = System.currentTimeMillis()
                    val downloading = "downloading ---" + "thread = " + Thread.currentThread()
                        .name + ", rangeId = " + rangeBean.rangeId + ", speed=" + calculateSpeed(
                        offset - lastFileOffset, skipTime
                    ) + ", rangeProgress = " +
                            rangeBean.progress + ", start = " + rangeBean.startRange + ", end = " + rangeBean.endRange +
                            " name = " + rangeBean.url + ", totalProgress = " + downloadTaskBean.progress + " ,"
                    DownloadLog.d(TAG, downloading)
                    lastFileOffset = offset
                }
            }
        }
    }
    // Saves the final offset even when reading was stopped, so a later run resumes from it.
    if (rangeBean.isChildFile()) {
        BaseDownloadManager.downloadDao.updateChildProgress(rangeBean.rangeId, offset)
    } else {
        BaseDownloadManager.downloadDao.updateRangeProgress(rangeBean.rangeId, offset)
    }
    val rangeFinish = "range download finished, " + "rangeId = " + rangeBean.rangeId + " rangeProgress = " +
            rangeBean.progress + ", start = " + rangeBean.startRange + ", end = " + rangeBean.endRange +
            " name = " + rangeBean.url + ", totalProgress = " + downloadTaskBean.progress + " ,"
    DownloadLog.d(TAG, rangeFinish)
    // The end is inclusive: range 0..99 finishes only at offset 100. A stopped read gives no
    // onFinish; a body that ends short is a failed attempt.
    if (offset == (rangeBean.endRange - rangeBean.startRange + 1)) {
        rangeCallback.onFinish(rangeBean)
    } else if (!downloadTaskBean.breakDownload) {
        throw IOException("range ended at $offset of ${rangeBean.endRange - rangeBean.startRange + 1}")
    }
    conn.disconnect()
}

/**
 * Uses addRequestProperty, so a repeated key adds another value instead of replacing the first.
 */
fun addHeader(taskBean: DownloadTaskBean, connection: HttpURLConnection) {
    taskBean.header?.forEach {
        connection.addRequestProperty(
            it.key,
            it.value,
        )
    }
}

fun calculateSpeed(bytes: Long, duration: Long): String {
    // Integer division: with skipTime 1500 the divisor is 1 second, so 3145728 bytes gives 3145728
    // bytes per second before formatting. The caller here passes more than 1000 ms, which keeps
    // the divisor non-zero.
    val speed = bytes / (duration / 1000)
    return if (speed <= 0) {
        "0B"
    } else ConvertUtils.byte2FitMemorySize(speed, 1)
}

/**
 * Returns 0 when no connection exists or reading its code throws, so onError always receives a
 * number.
 */
private fun RangeRuntimeInfo.safeGetResponseCode(): Int {
    return try {
        connection?.responseCode ?: 0
    } catch (e: Exception) {
        0
    }
}
