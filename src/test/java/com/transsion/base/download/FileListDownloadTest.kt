/*
 * Checks file-list tasks, whose children are saved under the list folder. A child goes to its
 * given relative path, or else to the last segment of its url. The task finishes once, only after
 * every child is done. After a pause, each child resumes from its own stored progress.
 */
package com.transsion.base.download

import com.transsion.base.download.constant.DownloadState
import com.transsion.base.download.data.DownloadChildConfig
import com.transsion.base.download.data.DownloadStreamConfig
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FileListDownloadTest : DownloadTestBase() {

    /**
     * Child rows stored for the task, read straight from the DAO; empty when none remain.
     */
    private fun childRows(taskId: String) = runBlocking { BaseDownloadManager.downloadDao.getChildFileList(taskId) }.orEmpty()

    @Test
    fun childrenLandUnderTheirPathOrLastUrlSegment() {
        val one = server.add("one.bin", 70 * 1024)
        val two = server.add("dir/two.bin", 30 * 1024)
        val children = mutableListOf(
            DownloadChildConfig(server.url("one.bin"), "a/first.bin", one.size.toLong()),
            // No size given: the server's counts toward the task, which is not done before it is.
            DownloadChildConfig(server.url("dir/two.bin"))
        )
        // Holding after 40 KB stops the first child (70 KB) partway; the 30 KB second child is not
        // expected to reach the hold.
        server.hold(40 * 1024)
        val recorder = Recorder()
        val task = BaseDownloadManager.addDownloadTask(DownloadStreamConfig("${dir.path}/list", children), recorder)!!
        waitFor("one held") { server.held.get() == 1 }
        // Gives the second child time to finish, so the status check shows the task is still
        // DOWNLOADING while the first child is held.
        Thread.sleep(1500)
        assertEquals(DownloadState.DOWNLOADING, info(task.taskId)!!.status)
        server.release()
        waitFor("success") { recorder.events.contains("success") }
        assertEquals(1, recorder.events.count { it == "success" })
        assertArrayEquals(one, File(dir, "list/a/first.bin").readBytes())
        // No path was given, so dir/two.bin is expected to land as two.bin, the url's last
        // segment.
        assertArrayEquals(two, File(dir, "list/two.bin").readBytes())
        // The task size is the sum of both children: 70 KB plus 30 KB gives 100 KB.
        assertEquals(100 * 1024L, info(task.taskId)!!.size)
        // After success, no child rows are left for the task.
        assertTrue(childRows(task.taskId).isEmpty())
    }

    @Test
    fun emptyChildListQueuesNothing() {
        // An empty child list is expected to return null and put nothing in the queue.
        assertNull(BaseDownloadManager.addDownloadTask(DownloadStreamConfig(dir.path, mutableListOf())))
        assertTrue(BaseDownloadManager.taskManager.taskQueue.isEmpty())
    }

    @Test
    fun pausedListResumesEachChildFromItsOwnBytes() {
        val one = server.add("r1.bin", 120 * 1024)
        val two = server.add("r2.bin", 80 * 1024)
        server.hold(20 * 1024)
        val children = mutableListOf(DownloadChildConfig(server.url("r1.bin"), size = one.size.toLong()), DownloadChildConfig(server.url("r2.bin"), size = two.size.toLong()))
        val recorder = Recorder()
        val task = BaseDownloadManager.addDownloadTask(DownloadStreamConfig("${dir.path}/resume", children), recorder)!!
        // Waits for at least 40 KB in total across the children before pausing.
        waitFor("bytes read") { (info(task.taskId)?.progress ?: 0) >= 40 * 1024 }
        BaseDownloadManager.pauseDownload(task.taskId)
        waitFor("paused") { recorder.events.contains("pause") }
        server.release()
        waitFor("stored child bytes") { childRows(task.taskId).all { it.progress > 0 } }
        // Maps each file name to its stored progress, for comparison with the offsets the server
        // saw on resume.
        val stored = childRows(task.taskId).associate { it.url.substringAfterLast("/") to it.progress }

        // The stored sizes serve when the server gives none.
        server.omitLength = true
        BaseDownloadManager.startDownload(task.taskId)
        waitFor("success") { recorder.events.contains("success") }
        // ranges entries read "path offset", so each child is expected to resume at exactly its
        // own stored byte count.
        assertTrue(server.ranges.containsAll(listOf("/r1.bin ${stored["r1.bin"]}", "/r2.bin ${stored["r2.bin"]}")))
        assertArrayEquals(one, File(dir, "resume/r1.bin").readBytes())
        assertArrayEquals(two, File(dir, "resume/r2.bin").readBytes())
    }
}
