/*
 * Checks how failures are reported and how state changes become "download" reports. Each failure
 * case adds one task against TestServer, waits for onDownloadFailed and compares the exception's
 * code and responseCode. The server switches (omitLength, status, cut, ignoreRange) are reset
 * after each case, so later cases in the same test are not affected.
 */
package com.transsion.base.download

import com.transsion.base.download.constant.DownloadState
import com.transsion.base.download.data.DownloadTaskConfig
import com.transsion.base.download.log.DownloadLog
import com.transsion.base.download.log.DownloadLogPrinter
import com.transsion.base.download.log.DownloadReport
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class FailureAndReportTest : DownloadTestBase() {

    /**
     * Adds a task, waits for "failed", checks that the stored status is ERROR, and returns code
     * paired with responseCode.
     */
    private fun fail(name: String, url: String): Pair<Int, Int> {
        val recorder = Recorder()
        val task = BaseDownloadManager.addDownloadTask(DownloadTaskConfig("${dir.path}/$name", url), recorder)
        waitFor("$name failed") { recorder.events.contains("failed") }
        assertEquals(DownloadState.ERROR, info(task.taskId)!!.status)
        return recorder.exception!!.code to recorder.exception!!.responseCode
    }

    @Test
    fun failuresCarryCodeAndResponseCodeAndTheQueueGoesOn() {
        // "no url" cannot form a request, so code 2 is expected and responseCode stays 0.
        assertEquals(2 to 0, fail("malformed", "no url"))
        // The path was never added to the server, so it answers 404, which is expected to map to
        // code 9.
        assertEquals(9 to 404, fail("missing", server.url("missing")))
        server.add("nolength", 1000)
        server.omitLength = true
        assertEquals(6 to 200, fail("nolength", server.url("nolength")))
        server.omitLength = false
        server.add("broken", 1000)
        server.status = 500
        assertEquals(9 to 500, fail("broken", server.url("broken")))
        server.status = 0
        // Binding port 0 gets a free port, and use closes the socket at once, so a connection to
        // that port is refused and code 5 is expected.
        val closedPort = ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }
        assertEquals(5 to 0, fail("refused", "http://127.0.0.1:$closedPort/a"))
        // With the network shadow set to unavailable, the same refused port is expected to give
        // code 10 instead of 5.
        ShadowNetworkUtils.available = false
        assertEquals(10 to 0, fail("offline", "http://127.0.0.1:$closedPort/b"))
        ShadowNetworkUtils.available = true

        // A queued task starts once the one before it has failed.
        val failing = Recorder()
        val next = Recorder()
        BaseDownloadManager.addDownloadTask(DownloadTaskConfig("${dir.path}/gone", server.url("gone")), failing)
        server.add("next", 1000)
        BaseDownloadManager.addDownloadTask(DownloadTaskConfig("${dir.path}/next", server.url("next")), next)
        waitFor("next success") { next.events.contains("success") }
        assertTrue(failing.events.contains("failed"))
    }

    @Test
    fun rangeAnswersShortOfTheRangeOrFromByteZeroFailOnAResume() {
        server.add("cut", 1000)
        // With cut set, a 206 answer is expected to end up as code 9 with responseCode 206.
        server.cut = true
        assertEquals(9 to 206, fail("cut", server.url("cut")))
        server.cut = false

        // A server without ranges serves a whole file, but cannot resume one.
        server.ignoreRange = true
        val whole = server.add("whole", 1000)
        val wholeTask = BaseDownloadManager.addDownloadTask(DownloadTaskConfig("${dir.path}/whole", server.url("whole")))
        waitFor("whole done") { info(wholeTask.taskId)?.status == DownloadState.COMPLETED }
        assertArrayEquals(whole, File(dir, "whole").readBytes())
        server.ignoreRange = false
        server.add("resumed", 100 * 1024)
        // Holding the transfer after 10 KB keeps it running long enough to pause it partway.
        server.hold(10 * 1024)
        val resumed = Recorder()
        val task = BaseDownloadManager.addDownloadTask(DownloadTaskConfig("${dir.path}/resumed", server.url("resumed")), resumed)
        waitFor("bytes read") { (info(task.taskId)?.progress ?: 0) > 0 }
        BaseDownloadManager.pauseDownload(task.taskId)
        waitFor("paused") { resumed.events.contains("pause") }
        server.release()
        // The resume must send a nonzero offset, so the test waits until the range rows store
        // progress.
        waitFor("stored range bytes") { rangeProgress(task.taskId) > 0 }
        // With ranges now ignored, the resume gets a 200 from byte zero, which is expected to fail
        // with 9 and 200.
        server.ignoreRange = true
        BaseDownloadManager.startDownload(task.taskId)
        waitFor("resume failed") { resumed.events.contains("failed") }
        assertEquals(9 to 200, resumed.exception!!.code to resumed.exception!!.responseCode)
    }

    @Test
    fun stateChangesBecomeDownloadReports() {
        val reports = CopyOnWriteArrayList<HashMap<String, String>>()
        // Only "download" events are kept, so reports holds exactly the state reports.
        DownloadLog.setPrinter(object : DownloadLogPrinter {
            override fun d(tag: String, message: String, toFile: Boolean) {}
            override fun e(tag: String, message: String, toFile: Boolean) {}
            override fun report(event: String, params: HashMap<String, String>) {
                if (event == "download") reports.add(params)
            }
        })
        DownloadReport.init()
        val bytes = server.add("rep.bin", 200 * 1024)
        server.hold(50 * 1024)
        val config = DownloadTaskConfig("${dir.path}/rep.bin", server.url("rep.bin"), extraReport = hashMapOf("scene" to "test"))
        val task = BaseDownloadManager.addDownloadTask(config)
        waitFor("bytes read") { (info(task.taskId)?.progress ?: 0) > 0 }
        BaseDownloadManager.pauseDownload(task.taskId)
        waitFor("paused") { reports.any { it["status"] == "4" } }
        server.release()
        BaseDownloadManager.startDownload(task.taskId)
        waitFor("done") { reports.any { it["status"] == "5" } }
        // Expected order: two reports up to the download, 4 on pause, the same two on restart, and
        // 5 on completion.
        assertEquals(listOf("1", "2", "4", "1", "2", "5"), reports.map { it["status"] })
        val done = reports.last()
        assertEquals(server.url("rep.bin"), done["url"])
        assertEquals(task.taskId, done["task_id"])
        assertEquals("${bytes.size}", done["size"])
        assertEquals("${bytes.size}", done["progress"])
        // pause_times counts the single pause; fail_times stays 0 because nothing failed.
        assertEquals("1" to "0", done["pause_times"] to done["fail_times"])
        assertTrue(done.keys.containsAll(listOf("session_time", "session_size")))
        // The extraReport entry scene=test is expected in every report, not just the last one.
        assertTrue(reports.all { it["scene"] == "test" })

        reports.clear()
        // lost is not on the server, so the failure report is expected to have status 6,
        // error_code 9 and fail_times 1.
        BaseDownloadManager.addDownloadTask(DownloadTaskConfig("${dir.path}/lost", server.url("lost")))
        waitFor("failure report") { reports.any { it["status"] == "6" } }
        assertEquals("9", reports.last()["error_code"])
        assertEquals("1", reports.last()["fail_times"])
        // Removing the finished task is expected to send a report with status 7.
        BaseDownloadManager.removeDownload(task.taskId)
        waitFor("removal report") { reports.last()["status"] == "7" }
    }
}
