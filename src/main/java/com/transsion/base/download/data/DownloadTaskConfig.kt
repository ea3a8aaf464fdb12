/*
 * Describes one download from a URL to a path, with nullable header and report maps and a priority
 * that defaults to normal.
 */
package com.transsion.base.download.data

import com.transsion.base.download.constant.DownloadPriority
import java.util.HashMap

data class DownloadTaskConfig(
    var path: String,
    var url: String,
    var extraHeader: HashMap<String, String>? = null,
    var extraReport: HashMap<String, String>? = null,
    var priority: DownloadPriority = DownloadPriority.NORMAL
)
