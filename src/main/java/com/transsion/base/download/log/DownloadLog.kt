/*
 * Sends debug, error and report calls to one swappable printer kept in a companion object, so
 * callers use static-style calls and never hold the printer.
 */
package com.transsion.base.download.log

class DownloadLog {
    companion object {
        private var downloadLogPrinter: DownloadLogPrinter = DownloadDefaultPrinter()

        /**
         * Every later d, e and report call goes to this printer; earlier calls are not replayed.
         */
        fun setPrinter(printer: DownloadLogPrinter) {
            downloadLogPrinter = printer
        }

        fun  d(tag: String, message: String, toFile: Boolean = false) {
            downloadLogPrinter.d(tag,message,toFile)
        }

        fun  e(tag: String, message: String, toFile: Boolean = false) {
            downloadLogPrinter.e(tag,message,toFile)
        }
        fun report(event: String, params: java.util.HashMap<String, String>) {
            downloadLogPrinter.report(event,params)
        }
    }
}
