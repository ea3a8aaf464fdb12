package com.transsion.base.download.log

import android.util.Log
import com.transsion.base.download.BaseDownloadManager

/**
 * Writes to Logcat; toFile is not supported here and is ignored.
 */
class DownloadDefaultPrinter : DownloadLogPrinter {
    override fun d(tag: String, message: String, toFile: Boolean) {
        Log.d(tag, message)
    }

    override fun e(tag: String, message: String, toFile: Boolean) {
        Log.e(tag, message)
    }

    override fun report(event: String, params: HashMap<String, String>) {
        Log.i(BaseDownloadManager.TAG, "report $event $params")
    }
}
