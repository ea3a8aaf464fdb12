/*
 * Provides one process-wide thread pool for download work, created lazily under synchronization on
 * first use of INSTANCE. The constructor builds a ThreadPoolExecutor with named worker threads and
 * stores it in a shared field. Every public method forwards to that pool. onDestroy shuts the pool
 * down with shutdownNow.
 */
package com.transsion.base.download.core

import java.util.concurrent.BlockingQueue
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class DownloadExecutor private constructor(){

    companion object {
        @JvmStatic
        val INSTANCE: DownloadExecutor by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            DownloadExecutor()
        }

        val CPU_COUNT = Runtime.getRuntime().availableProcessors()

        /**
         * Core and maximum sizes are equal, so the pool never grows past its core size: a 4-core
         * device gets 6 threads and an 8-core device gets 8.
         */
        private val MAXIMUM_POOL_SIZE = CPU_COUNT.coerceAtLeast(6)
        val CORE_POOL_SIZE = CPU_COUNT.coerceAtLeast(6)
        private const val KEEP_ALIVE_SECONDS = 20

        /**
         * Bounded queue: once 64 tasks are waiting and all threads are busy, CallerRunsPolicy runs
         * a new task on the submitting thread instead of rejecting it.
         */
        private val sPoolWorkQueue: BlockingQueue<Runnable?> = LinkedBlockingQueue(64)

        private val sThreadFactory: ThreadFactory = object : ThreadFactory {
            private val mCount = AtomicInteger(1)
            override fun newThread(runnable: Runnable): Thread {
                return BackgroundThread(runnable, "or_download_" + mCount.getAndIncrement())
            }
        }
        private var THREAD_POOL_EXECUTOR: ThreadPoolExecutor? = null
    }


    private class BackgroundThread(runnable: Runnable?, name: String?) : Thread(runnable, name) {
        init {
            priority = Thread.NORM_PRIORITY
        }
    }

    init {
        val threadPoolExecutor = ThreadPoolExecutor(
            CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_SECONDS.toLong(), TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory,
            ThreadPoolExecutor.CallerRunsPolicy()
        )
        threadPoolExecutor.allowCoreThreadTimeOut(true)
        THREAD_POOL_EXECUTOR = threadPoolExecutor
    }

    fun execute(task: Runnable?) {
        THREAD_POOL_EXECUTOR?.execute(task)
    }

    fun submit(task: Runnable?): Future<*>? {
        return THREAD_POOL_EXECUTOR?.submit(task)
    }

    /**
     * A null task counts as removed; otherwise only a task still waiting in the queue can be
     * removed.
     */
    fun remove(task: Runnable?): Boolean {
        return if(task == null) {
            true
        } else THREAD_POOL_EXECUTOR?.remove(task) ?: false
    }


    fun getActiveCount(): Int {
        return THREAD_POOL_EXECUTOR?.activeCount ?: 0
    }


    fun executorToString():String {
        return THREAD_POOL_EXECUTOR?.toString() ?: ""
    }


    fun onDestroy() {
        THREAD_POOL_EXECUTOR?.shutdownNow()
    }
}
