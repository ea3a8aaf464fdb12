/*
 * Base class for the Robolectric download tests. Each test gets a fresh TestServer and temporary
 * folder, and the concurrency cap is set to 1. waitFor drives the main looper so that callbacks
 * posted to the main thread arrive while a test polls. info and rangeProgress read stored state,
 * and Recorder captures listener callbacks by name.
 */
package com.transsion.base.download

import android.os.Looper
import com.transsion.base.download.db.DownloadTaskBean
import com.transsion.base.download.listener.DownloadException
import com.transsion.base.download.listener.DownloadListener
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.io.path.createTempDirectory
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
abstract class DownloadTestBase {
    lateinit var server: TestServer
    lateinit var dir: File

    @Before
    fun startServer() {
        // Sends Robolectric's log output to stdout, so the library's Logcat lines show in the test
        // output.
        org.robolectric.shadows.ShadowLog.stream = System.out
        server = TestServer()
        dir = createTempDirectory("download").toFile()
        // A cap of 1 makes later tasks wait unless a test raises it.
        BaseDownloadManager.setMaxConcurrentDownloadCount(1)
    }

    @After
    fun stopServer() {
        server.stop()
    }

    /** Runs the main looper until the condition holds. */
    fun waitFor(what: String, condition: () -> Boolean) {
        // Each wait is limited to 20 seconds; after that the assertion fails with the given
        // description.
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            // Idling the main looper runs posted work; without it, main-thread callbacks and
            // MainScope coroutines would never run during the wait.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** getDownloadInfo as an app calls it, from a coroutine on the main thread. */
    fun info(taskId: String): DownloadTaskBean? {
        var result: Result<DownloadTaskBean?>? = null
        // Result wraps the look-up, so a task that is not found (null) still ends the wait,
        // because result itself becomes non-null.
        MainScope().launch { result = Result.success(BaseDownloadManager.getDownloadInfo(taskId)) }
        waitFor("look-up") { result != null }
        return result!!.getOrThrow()
    }

    /** Bytes stored in the task's range rows. */
    fun rangeProgress(taskId: String) = runBlocking { BaseDownloadManager.downloadDao.getDownloadRangeList(taskId) }.orEmpty().sumOf { it.progress }

    /** Records each callback by name and whether every one came on the main thread. */
    class Recorder : DownloadListener {
        val events = CopyOnWriteArrayList<String>()
        /**
         * Starts true and turns false for good at the first callback that arrives off the main
         * looper.
         */
        var onMain = true
        /**
         * Holds the exception from the latest onDownloadFailed, which fail() and the resume test
         * read.
         */
        var exception: DownloadException? = null

        private fun add(name: String) {
            onMain = onMain && Looper.myLooper() == Looper.getMainLooper()
            events.add(name)
        }

        override fun onWaited(bean: DownloadTaskBean) = add("wait")
        override fun onPrepareStart(bean: DownloadTaskBean) = add("start")
        override fun onPaused(bean: DownloadTaskBean) = add("pause")
        override fun onDownloading(bean: DownloadTaskBean) = add("downloading")
        override fun onRemoved(bean: DownloadTaskBean) = add("removed")
        override fun onDownloadSuccess(bean: DownloadTaskBean) = add("success")
        override fun onDownloadFailed(bean: DownloadTaskBean, exception: DownloadException?) {
            this.exception = exception
            add("failed")
        }
    }
}
