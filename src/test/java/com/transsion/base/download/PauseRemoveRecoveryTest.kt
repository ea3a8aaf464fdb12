/*
 * Checks pause, resume, removal and recovery for single-file tasks. Pause keeps the stored range
 * progress and resume requests from it. Removal deletes the row and the file, and a later task for
 * the same url starts at zero. Recovery requeues unfinished rows written straight into the
 * database and leaves paused ones alone.
 */
package com.transsion.base.download

import com.transsion.base.download.constant.DownloadState
import com.transsion.base.download.constant.DownloadType
import com.transsion.base.download.data.DownloadChildConfig
import com.transsion.base.download.data.DownloadStreamConfig
import com.transsion.base.download.data.DownloadTaskConfig
import com.transsion.base.download.db.DownloadRangeBean
import com.transsion.base.download.db.DownloadTaskBean
import com.transsion.base.download.utils.getDownloadTaskId
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PauseRemoveRecoveryTest : DownloadTestBase() {

    /**
     * Read through the manager each time, so it uses the dao the manager holds.
     */
    private val dao get() = BaseDownloadManager.downloadDao

    @Test
    fun pauseKeepsBytesAndStartResumesFromThem() {
        val bytes = server.add("p.bin", 300 * 1024)
        server.add("q.bin", 1000)
        server.hold(100 * 1024)
        val path = "${dir.path}/p.bin"
        val running = Recorder()
        val queued = Recorder()
        val task = BaseDownloadManager.addDownloadTask(DownloadTaskConfig(path, server.url("p.bin")), running)
        // The hold stops the 300 KB transfer at 100 KB, so the pause lands partway through.
        waitFor("bytes read") { (info(task.taskId)?.progress ?: 0) >= 100 * 1024 }
        // The cap is 1, so this task only waits behind the running one.
        val waiting = BaseDownloadManager.addDownloadTask(DownloadTaskConfig("${dir.path}/q.bin", server.url("q.bin")), queued)
        waitFor("queued") { queued.events.contains("wait") }

        // Pausing a waiting task is expected to give onPaused without the task ever starting.
        BaseDownloadManager.pauseDownload(waiting.taskId)
        waitFor("queued task paused") { queued.events.contains("pause") }
        BaseDownloadManager.pauseDownload(task.taskId)
        waitFor("running task paused") { running.events.contains("pause") }
        server.release()
        waitFor("stored range bytes") { rangeProgress(task.taskId) > 0 }
        val paused = info(task.taskId)!!
        assertEquals(DownloadState.PAUSE, paused.status)
        // The stored size is the full file length even though only part of it has arrived.
        assertEquals(bytes.size.toLong(), paused.size)
        assertNull(info("unknown"))

        BaseDownloadManager.startDownload(task.taskId)
        waitFor("success") { running.events.contains("success") }
        assertArrayEquals(bytes, File(path).readBytes())
        // The last request's offset is above 0, which shows the download resumed rather than
        // restarted.
        assertTrue(server.ranges.last().substringAfter(" ").toInt() > 0)
        // The paused task that was waiting does not start when the slot frees.
        // The look-up runs the main looper, so any start event has been delivered before the check.
        Thread.sleep(300)
        // A paused waiting task must stay paused once the running task has finished.
        assertEquals(DownloadState.PAUSE, info(waiting.taskId)!!.status)
        assertFalse(queued.events.contains("start"))
    }

    @Test
    fun removeDeletesRowAndFileAndTheUrlDownloadsAgainFromZero() {
        val bytes = server.add("r.bin", 200 * 1024)
        // The hold keeps the task running, so removal happens partway through the download.
        server.hold(50 * 1024)
        val path = "${dir.path}/r.bin"
        val recorder = Recorder()
        val task = BaseDownloadManager.addDownloadTask(DownloadTaskConfig(path, server.url("r.bin")), recorder)
        waitFor("bytes read") { (info(task.taskId)?.progress ?: 0) >= 50 * 1024 }
        BaseDownloadManager.removeDownload(task.taskId)
        waitFor("removed") { recorder.events.contains("removed") && !File(path).exists() }
        assertNull(info(task.taskId))
        server.release()

        val again = Recorder()
        BaseDownloadManager.addDownloadTask(DownloadTaskConfig(path, server.url("r.bin")), again)
        waitFor("success") { again.events.contains("success") }
        // A new task for a removed url must request from offset 0, since its old progress rows are
        // gone.
        assertEquals("/r.bin 0", server.ranges.last())
        assertArrayEquals(bytes, File(path).readBytes())

        // A file list's folder goes with the files in it.
        server.add("child.bin", 1000)
        val list = Recorder()
        val children = mutableListOf(DownloadChildConfig(server.url("child.bin"), size = 1000))
        val listTask = BaseDownloadManager.addDownloadTask(DownloadStreamConfig("${dir.path}/list", children), list)!!
        waitFor("list success") { list.events.contains("success") }
        BaseDownloadManager.removeDownload(listTask.taskId)
        // Removing a file-list task must delete the whole list folder.
        waitFor("list folder deleted") { !File(dir, "list").exists() }
    }

    @Test
    fun removeWithDeleteUnzipEmptiesTheZipFolder() {
        server.add("pack.zip", 1000)
        val zipDir = File(dir, "unzip").apply { mkdirs() }
        val recorder = Recorder()
        val task = BaseDownloadManager.addDownloadTask(DownloadTaskConfig("${zipDir.path}/pack.zip", server.url("pack.zip")), recorder)
        waitFor("success") { recorder.events.contains("success") }
        // Stands in for unpacked content: a file that was not downloaded, sitting beside the zip.
        File(zipDir, "inner.txt").writeText("unpacked")
        // Adds the recorder as a global listener as well, so it hears onRemoved even if the task's
        // own listener was dropped after success.
        BaseDownloadManager.addGlobalDownloadListener(recorder)
        // With deleteUnzip, the whole folder must go, including inner.txt, and not only the zip.
        BaseDownloadManager.removeDownload(task.taskId, deleteUnzip = true)
        waitFor("removed") { recorder.events.contains("removed") && !zipDir.exists() }
        BaseDownloadManager.removeGlobalDownloadListener(recorder)
        assertNull(info(task.taskId))
    }

    @Test
    fun recoveryRequeuesUnfinishedRowsAndResumesTheirRanges() {
        val bytes = server.add("c.bin", 100 * 1024)
        server.add("d.bin", 1000)
        val path = "${dir.path}/c.bin"
        // Writes the first 40 KB to the file, as if an earlier run had stopped there.
        File(path).writeBytes(bytes.copyOf(40 * 1024))
        val url = server.url("c.bin")
        // Uses the same id function as the manager, so the inserted rows match the task it
        // recovers.
        val id = getDownloadTaskId(url)
        val paused = getDownloadTaskId(server.url("d.bin"))
        runBlocking {
            dao.insertTask(DownloadTaskBean(id, url, path, DownloadState.DOWNLOADING, DownloadType.FILE, size = bytes.size.toLong()))
            // One range covers the whole file, 0 to size - 1, with 40 KB already done.
            dao.insertRange(DownloadRangeBean(taskId = id, url = url, startRange = 0, endRange = bytes.size - 1L, progress = 40 * 1024))
            dao.insertTask(DownloadTaskBean(paused, server.url("d.bin"), "${dir.path}/d.bin", DownloadState.PAUSE))
        }
        val recorder = Recorder()
        // The listener is set before recovery so it hears the requeued task.
        BaseDownloadManager.setDownloadListener(id, recorder)
        BaseDownloadManager.recoveryDownloadTask()
        waitFor("success") { recorder.events.contains("success") }
        // Exactly one request, starting at byte 40960, is expected: the stored range progress is
        // used as the offset.
        assertEquals(listOf("/c.bin ${40 * 1024}"), server.ranges)
        assertArrayEquals(bytes, File(path).readBytes())
        // A PAUSE row is expected to stay paused; PAUSE is not among getRecoveryList's default
        // states.
        assertEquals(DownloadState.PAUSE, info(paused)!!.status)
    }
}
