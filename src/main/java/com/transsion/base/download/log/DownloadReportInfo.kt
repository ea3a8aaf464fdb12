/*
 * Mutable per-task counters DownloadReport keeps between lifecycle events; times in milliseconds.
 */
package com.transsion.base.download.log

data class DownloadReportInfo(
    var taskId: String? = null,
    var totalSessionTime: Long = 0,
    var sessionStartTime: Long = 0,
    var sessionStartProgress: Long = 0,
    var pauseTimes: Int = 0,
    var failTimes: Int = 0
)
