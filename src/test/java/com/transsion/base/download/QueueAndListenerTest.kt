/*
 * Checks the task queue under the concurrency cap and how listeners are notified. The global
 * listener logs "file state" lines in the order the main thread delivers them. The tests then
 * check start order, priority pre-emption, duplicate urls, raises of the cap, and which listeners
 * still hear events. Each file is 40 KB, and holding the server keeps tasks running while the test
 * adds or changes others.
 */
package com.transsion.base.download

import com.transsion.base.download.constant.DownloadPriority
import com.transsion.base.download.data.DownloadTaskConfig
import com.transsion.base.download.db.DownloadTaskBean
import com.transsion.base.download.listener.SimpleDownloadListener
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class QueueAndListenerTest : DownloadTestBase() {

    /** "name state" of every event, in the order the main thread got them. */
    private val log = CopyOnWriteArrayList<String>()
    /**
     * Logs only wait, start and success, so the order checks compare these three states.
     */
    private val global = object : SimpleDownloadListener() {
        private fun add(bean: DownloadTaskBean, state: String) = log.add("${File(bean.path).name} $state")
        override fun onWaited(bean: DownloadTaskBean) { add(bean, "wait") }
        override fun onPrepareStart(bean: DownloadTaskBean) { add(bean, "start") }
        override fun onDownloadSuccess(bean: DownloadTaskBean) { add(bean, "success") }
    }

    private val bytes = HashMap<String, ByteArray>()

    /**
     * Puts a 40 KB file on the server, adds a task for it and waits for its wait event, so tasks
     * queue in the order they were added.
     */
    private fun add(name: String, priority: DownloadPriority = DownloadPriority.NORMAL): DownloadTaskBean {
        bytes[name] = server.add(name, 40 * 1024)
        val bean = BaseDownloadManager.addDownloadTask(DownloadTaskConfig("${dir.path}/$name", server.url(name), priority = priority))
        waitFor("$name queued") { log.contains("$name wait") }
        return bean
    }

    @Test
    fun capKeepsTasksWaitingAndRunsThemInOrder() {
        BaseDownloadManager.addGlobalDownloadListener(global)
        server.hold(1024)
        add("a")
        waitFor("a held") { server.held.get() == 1 }
        add("b")
        add("c")
        // While a is held, b and c must stay waiting: only one start is expected under the cap of
        // 1.
        Thread.sleep(200)
        assertEquals(1, log.count { it.endsWith("start") })
        server.release()
        waitFor("all done") { log.count { it.endsWith("success") } == 3 }
        assertEquals(listOf("a start", "b start", "c start"), log.filter { it.endsWith("start") })
        // Each task starts only after the one before it has succeeded.
        assertTrue(log.indexOf("a success") < log.indexOf("b start") && log.indexOf("b success") < log.indexOf("c start"))

        // A cap above 3 acts as 3.
        log.clear()
        server.hold(1024)
        BaseDownloadManager.setMaxConcurrentDownloadCount(5)
        listOf("d", "e", "f", "g").forEach { add(it) }
        waitFor("three held") { server.held.get() == 3 }
        Thread.sleep(200)
        assertEquals(listOf("d start", "e start", "f start"), log.filter { it.endsWith("start") })
        server.release()
        waitFor("all done") { log.count { it.endsWith("success") } == 4 }
    }

    @Test
    fun priorityTaskStartsAtOnceAndPausesTheNewestRunningOne() {
        BaseDownloadManager.addGlobalDownloadListener(global)
        // A cap of 2 lets old and new run together before the urgent task arrives.
        BaseDownloadManager.setMaxConcurrentDownloadCount(2)
        server.hold(1024)
        add("old")
        waitFor("old held") { server.held.get() == 1 }
        add("new")
        waitFor("new held") { server.held.get() == 2 }
        add("urgent", DownloadPriority.HIGH)
        waitFor("urgent started") { log.contains("urgent start") }
        // The newest running task (new) is expected to go back to waiting, and old is left
        // running.
        assertEquals("new wait", log.last { it.startsWith("new") || it.startsWith("old") })
        server.release()
        waitFor("all done") { log.count { it.endsWith("success") } == 3 }
        // Old is not restarted: it logs a single start.
        assertEquals(1, log.count { it == "old start" })
        // The pre-empted task must still finish with the right bytes.
        assertArrayEquals(bytes["new"], File(dir, "new").readBytes())
    }

    @Test
    fun addingAQueuedOrRunningUrlAgainIsIgnored() {
        BaseDownloadManager.addGlobalDownloadListener(global)
        server.hold(1024)
        add("run")
        waitFor("run held") { server.held.get() == 1 }
        add("queued")
        // Re-adding a url that is running or queued is expected to change nothing.
        BaseDownloadManager.addDownloadTask(DownloadTaskConfig("${dir.path}/run", server.url("run")))
        BaseDownloadManager.addDownloadTask(DownloadTaskConfig("${dir.path}/queued", server.url("queued")))
        // A new url added twice at once is queued once.
        server.add("twin", 1000)
        repeat(2) { BaseDownloadManager.addDownloadTask(DownloadTaskConfig("${dir.path}/twin", server.url("twin"))) }
        Thread.sleep(300)
        // After the duplicates, the queue is expected to hold two tasks.
        assertEquals(2, BaseDownloadManager.taskManager.taskQueue.size)
        server.release()
        waitFor("all done") { log.count { it.endsWith("success") } == 3 }
        // Each url is requested once, from offset 0.
        assertEquals(listOf("/run 0", "/queued 0", "/twin 0"), server.ranges)
        assertEquals(3, log.count { it.endsWith("wait") })
    }

    @Test
    fun twoCloseRaisesOfTheCapStartTwoWaitingTasks() {
        BaseDownloadManager.addGlobalDownloadListener(global)
        server.hold(1024)
        add("first")
        waitFor("first held") { server.held.get() == 1 }
        add("second")
        add("third")
        // Each call starts one waiting task.
        repeat(2) { BaseDownloadManager.setMaxConcurrentDownloadCount(3) }
        // Two calls raise the count of running tasks from 1 to 3, so all three tasks are held at
        // once.
        waitFor("three held") { server.held.get() == 3 }
        server.release()
        waitFor("all done") { log.count { it.endsWith("success") } == 3 }
        assertEquals(3, server.ranges.size)
    }

    @Test
    fun listenersGetEachStateOnMainUntilRemovedOrDone() {
        val globalRecorder = Recorder()
        val taskRecorder = Recorder()
        BaseDownloadManager.addGlobalDownloadListener(global)
        BaseDownloadManager.addGlobalDownloadListener(globalRecorder)
        server.add("l.bin", 1000)
        val task = BaseDownloadManager.addDownloadTask(DownloadTaskConfig("${dir.path}/l.bin", server.url("l.bin")))
        // Set right after addDownloadTask and before the looper is idled, yet expected to hear
        // every state from wait on.
        BaseDownloadManager.setDownloadListener(task.taskId, taskRecorder)
        waitFor("success") { log.contains("l.bin success") }
        val states = listOf("wait", "start", "downloading", "success")
        // distinct is needed because downloading is reported more than once.
        assertEquals(states, taskRecorder.events.distinct())
        assertEquals(states, globalRecorder.events.distinct())
        assertTrue(taskRecorder.onMain && globalRecorder.onMain)

        // The task listener was dropped after success; removed listeners hear nothing more.
        BaseDownloadManager.removeGlobalDownloadListener(globalRecorder)
        // Event count after the global recorder is removed and the task listener is dropped on
        // success; it must not grow.
        val heard = taskRecorder.events.size + globalRecorder.events.size
        val removed = Recorder()
        val next = add("m.bin")
        BaseDownloadManager.setDownloadListener(next.taskId, removed)
        // A listener removed before any event must hear nothing.
        BaseDownloadManager.removeDownloadListener(next.taskId)
        // A url that already finished downloads again, giving the third success.
        BaseDownloadManager.addDownloadTask(DownloadTaskConfig("${dir.path}/l.bin", server.url("l.bin")))
        waitFor("both done") { log.count { it.endsWith("success") } == 3 }
        assertEquals(heard, taskRecorder.events.size + globalRecorder.events.size)
        assertTrue(removed.events.isEmpty())
    }
}
