/*
 * Groups a mutable list of child download configs under one target path, with nullable header and
 * report maps and a priority that defaults to normal.
 */
package com.transsion.base.download.data

import com.transsion.base.download.constant.DownloadPriority
import java.util.HashMap

data class DownloadStreamConfig(
    var path: String,
    var childList: MutableList<DownloadChildConfig>,
    var extraHeader: HashMap<String, String>? = null,
    var extraReport: HashMap<String, String>? = null,
    var priority: DownloadPriority = DownloadPriority.NORMAL,
    var url: String = ""
)
