/*
 * Contract for a log sink: debug and error lines, plus named report events.
 */
package com.transsion.base.download.log

interface DownloadLogPrinter {
    fun d(tag: String, message: String, toFile: Boolean = false)
    fun e(tag: String, message: String, toFile: Boolean = false)
    fun report(event: String, params: HashMap<String, String>)
}
