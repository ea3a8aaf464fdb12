/*
 * Turns download lifecycle callbacks into "download" report events. init registers a global
 * listener, and each callback looks up or creates per-task statistics in cacheMap. The callback
 * then fills a map with a status code and, when a session ends, session figures. Finally report
 * appends task fields and extra parameters and hands the map to DownloadLog.report. A session
 * opens in onPrepareStart and is closed by pause, success, failure or removal; success and removal
 * also drop the task's entry.
 */
package com.transsion.base.download.log

import com.transsion.base.download.BaseDownloadManager
import com.transsion.base.download.db.DownloadTaskBean
import com.transsion.base.download.listener.DownloadException
import com.transsion.base.download.listener.DownloadListener

object DownloadReport {
    /**
     * Keyed by taskId; an entry lives from its first event until success or removal, so paused or
     * failed tasks keep their counts across sessions.
     */
    internal val cacheMap = HashMap<String, DownloadReportInfo>()
    /**
     * Events raised before this call are not reported, because the listener is registered only
     * here.
     */
    fun init() {
        BaseDownloadManager.addGlobalDownloadListener(object : DownloadListener {
            override fun onWaited(bean: DownloadTaskBean) {
                report(bean, hashMapOf("status" to "1"))
            }

            override fun onPrepareStart(bean: DownloadTaskBean) {
                val reportInfo = getDownloadReportInfo(bean)
                // Records the session's start time and progress so the closing event can compute
                // elapsed time and bytes moved.
                reportInfo.sessionStartTime = System.currentTimeMillis()
                reportInfo.sessionStartProgress = bean.progress
                report(bean, hashMapOf("status" to "2"))
            }

            override fun onDownloading(bean: DownloadTaskBean) {

            }

            override fun onPaused(bean: DownloadTaskBean) {
                val reportInfo = getDownloadReportInfo(bean)
                reportInfo.pauseTimes++
                val map = HashMap<String, String>()
                map["status"] = "4"
                addDownloadSessionInfo(map, reportInfo, bean)
                report(bean, map)
            }

            override fun onDownloadSuccess(bean: DownloadTaskBean) {
                val reportInfo = getDownloadReportInfo(bean)
                val map = HashMap<String, String>()
                map["status"] = "5"
                addDownloadSessionInfo(map, reportInfo, bean)
                report(bean, map)
                // Dropping the entry means counters start from zero if the same taskId is
                // downloaded again.
                cacheMap.remove(bean.taskId)
            }

            override fun onDownloadFailed(bean: DownloadTaskBean, exception: DownloadException?) {
                val reportInfo = getDownloadReportInfo(bean)
                reportInfo.failTimes++
                val map = HashMap<String, String>()
                map["status"] = "6"
                // A null exception yields empty error_code and error_msg rather than the text
                // null.
                map["error_code"] = "${exception?.code ?: ""}"
                map["error_msg"] = "${exception?.message ?: ""}"
                addDownloadSessionInfo(map, reportInfo, bean)
                report(bean, map)
            }

            override fun onRemoved(bean: DownloadTaskBean) {
                val reportInfo = getDownloadReportInfo(bean)
                val map = HashMap<String, String>()
                map["status"] = "7"
                addDownloadSessionInfo(map, reportInfo, bean)
                report(bean, map)
                cacheMap.remove(bean.taskId)
            }
        })
    }

    /**
     * Returns the cached info for bean.taskId, creating and storing a zeroed one on first use;
     * beans with the same taskId share counters.
     */
    private fun getDownloadReportInfo(bean: DownloadTaskBean): DownloadReportInfo {
        val reportInfo: DownloadReportInfo
        if (cacheMap.containsKey(bean.taskId)) {
            reportInfo = cacheMap[bean.taskId]!!
        } else {
            reportInfo = DownloadReportInfo(bean.taskId)
            cacheMap[bean.taskId] = reportInfo
        }
        return reportInfo
    }

    private fun addDownloadSessionInfo(
        map: HashMap<String, String>,
        reportInfo: DownloadReportInfo,
        downloadTaskBean: DownloadTaskBean
    ) {
        try {
            map["fail_times"] = "${reportInfo.failTimes}"
            map["pause_times"] = "${reportInfo.pauseTimes}"
            // No session is open when onPrepareStart has not run since the last one ended.
            val sessionTime = if (reportInfo.sessionStartTime > 0) System.currentTimeMillis() - reportInfo.sessionStartTime else 0L
            // Zeroing closes the session, so a second closing event without a new onPrepareStart
            // reports zero time.
            reportInfo.sessionStartTime = 0
            // sessionStartProgress is not reset, so a closing event without a fresh onPrepareStart
            // measures from the last session's starting progress.
            val sessionSize = downloadTaskBean.progress - reportInfo.sessionStartProgress
            map["session_time"] = "$sessionTime"
            map["session_size"] = "$sessionSize"
            // Whole seconds, a session under 1000 ms counting as one. E.g. 5,242,880 bytes in
            // 2500 ms: 5242880 / 2 / 1024 = 2560 kb/s.
            val sessionSpeed = sessionSize / (sessionTime / 1000).coerceAtLeast(1) / 1024
            // total_time sums the lengths of closed sessions, in milliseconds.
            reportInfo.totalSessionTime += sessionTime
            map["total_time"] = "${reportInfo.totalSessionTime}"
            map["session_speed"] = "${sessionSpeed}kb/s"
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun report(bean: DownloadTaskBean, map: HashMap<String, String>) {
        map["url"] = bean.url
        map["task_id"] = bean.taskId
        map["size"] = "${bean.size}"
        map["progress"] = "${bean.progress}"
        // Extra fields go in last, so they overwrite any key set above with the same name.
        map.putAll(bean.extraReport ?: hashMapOf())
        DownloadLog.report("download", map)
    }
}
