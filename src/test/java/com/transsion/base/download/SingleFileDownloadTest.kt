/*
 * Drives real downloads through BaseDownloadManager against the local TestServer and checks the
 * written bytes, the listener's events and thread, the stored task info, and the Range starts a
 * large file is split into; each test waits for the recorder's "success" event before asserting.
 */
package com.transsion.base.download

import com.transsion.base.download.constant.DownloadState
import com.transsion.base.download.data.DownloadTaskConfig
import com.transsion.base.download.utils.getDownloadTaskId
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SingleFileDownloadTest : DownloadTestBase() {

    @Test
    fun downloadsOneFileThroughRangeRequests() {
        val bytes = server.add("a.bin", 300 * 1024)
        val path = "${dir.path}/sub/a.bin"
        val recorder = Recorder()
        val bean = BaseDownloadManager.addDownloadTask(DownloadTaskConfig(path, server.url("a.bin")), recorder)
        assertEquals(getDownloadTaskId(server.url("a.bin")), bean.taskId)
        waitFor("success") { recorder.events.contains("success") }
        assertEquals(listOf("wait", "start", "downloading"), recorder.events.take(3))
        assertTrue(recorder.onMain)
        assertArrayEquals(bytes, java.io.File(path).readBytes())
        val info = info(bean.taskId)!!
        assertEquals(DownloadState.COMPLETED, info.status)
        assertEquals(bytes.size.toLong(), info.progress)
        assertEquals(bytes.size.toLong(), info.size)
    }

    @Test
    fun fileOver20MiBIsFetchedInThreeRanges() {
        val size = 21 * 1024 * 1024 + 2
        val bytes = server.add("big.bin", size)
        val path = "${dir.path}/big.bin"
        val recorder = Recorder()
        BaseDownloadManager.addDownloadTask(DownloadTaskConfig(path, server.url("big.bin")), recorder)
        waitFor("success") { recorder.events.contains("success") }
        // The +2 leaves the size not divisible by three: 22020098 / 3 truncates to 7340032, so the
        // expected starts are 0, 7340032 and 14680064.
        val perSize = size / 3
        // Compared as sets, so the order in which ranges reach the server does not matter.
        assertEquals(listOf(0, perSize, 2 * perSize).map { "/big.bin $it" }.toSet(), server.ranges.toSet())
        assertArrayEquals(bytes, java.io.File(path).readBytes())
    }
}
