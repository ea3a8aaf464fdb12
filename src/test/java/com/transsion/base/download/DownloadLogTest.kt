/*
 * Checks that DownloadLog writes to Logcat until a printer is set, and afterwards sends d, e and
 * report calls only to that printer. ShadowLog captures the Logcat output under Robolectric.
 */
package com.transsion.base.download

import android.util.Log
import com.transsion.base.download.log.DownloadLog
import com.transsion.base.download.log.DownloadLogPrinter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class DownloadLogTest {

    @Test
    fun logsGoToLogcatUntilAPrinterIsSet() {
        DownloadLog.d("LogTest", "debug line")
        DownloadLog.e("LogTest", "error line")
        // With no printer set, report is written under BaseDownloadManager.TAG, not the caller's
        // tag, so the next check looks there for both the event and key=value.
        DownloadLog.report("event", hashMapOf("key" to "value"))
        assertEquals(listOf(Log.DEBUG to "debug line", Log.ERROR to "error line"), ShadowLog.getLogsForTag("LogTest").map { it.type to it.msg })
        assertTrue(ShadowLog.getLogsForTag(BaseDownloadManager.TAG).any { it.msg.contains("event") && it.msg.contains("key=value") })

        val lines = mutableListOf<String>()
        // From here on, every call should reach this printer instead of Logcat.
        DownloadLog.setPrinter(object : DownloadLogPrinter {
            override fun d(tag: String, message: String, toFile: Boolean) { lines.add("d $tag $message") }
            override fun e(tag: String, message: String, toFile: Boolean) { lines.add("e $tag $message") }
            override fun report(event: String, params: HashMap<String, String>) { lines.add("report $event $params") }
        })
        DownloadLog.d("LogTest", "later")
        DownloadLog.e("LogTest", "later")
        DownloadLog.report("event", hashMapOf("key" to "value"))
        assertEquals(listOf("d LogTest later", "e LogTest later", "report event {key=value}"), lines)
        // The count under LogTest stays at the two earlier lines, which shows the later calls did
        // not also go to Logcat.
        assertEquals(2, ShadowLog.getLogsForTag("LogTest").size)
    }
}
