/*
 * Holds one child download's URL, plus a target path and a size in bytes.
 */
package com.transsion.base.download.data

data class DownloadChildConfig(
    var url: String,
    var path: String = "",
    var size: Long = 0
)
