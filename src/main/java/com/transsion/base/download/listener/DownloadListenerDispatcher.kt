/*
 * Routes each task state change to listeners on the main thread. onDispatchEvent captures the
 * bean's status and posts it to BaseDownloadManager.scope on Dispatchers.Main. There,
 * handlerStatus maps the status to one callback and calls the listener set for that taskId before
 * every global listener.
 */
package com.transsion.base.download.listener

import com.transsion.base.download.BaseDownloadManager
import com.transsion.base.download.constant.DownloadState
import com.transsion.base.download.db.DownloadTaskBean
import com.transsion.base.download.log.DownloadLog
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DownloadListenerDispatcher internal constructor() {

    /**
     * Global listeners hear every task; copy-on-write iteration walks a snapshot, so adding or
     * removing a listener inside a callback does not disturb the current loop.
     */
    private val globalListener = CopyOnWriteArrayList<DownloadListener>()
    /**
     * Holds at most one listener per taskId; setting another for the same id replaces the earlier
     * one.
     */
    private val taskListenerMap = hashMapOf<String, DownloadListener>()

    // Listeners are always notified on the main thread.
    fun onDispatchEvent(bean: DownloadTaskBean) {
        // The status is read when the event is posted, and events reach the main thread in the
        // order they were posted.
        val status = bean.status
        BaseDownloadManager.scope.launch(Dispatchers.Main) {
            handlerStatus(bean, status)
        }
    }

    private fun handlerStatus(bean: DownloadTaskBean, status: DownloadState) {
        when (status) {
            DownloadState.START -> {
                taskListenerMap[bean.taskId]?.onPrepareStart(bean)
                globalListener.forEach {
                    it.onPrepareStart(bean)
                }
            }
            DownloadState.WAIT -> {
                taskListenerMap[bean.taskId]?.onWaited(bean)
                globalListener.forEach {
                    it.onWaited(bean)
                }
            }
            DownloadState.DOWNLOADING -> {
                taskListenerMap[bean.taskId]?.onDownloading(bean)
                globalListener.forEach {
                    it.onDownloading(bean)
                }
            }
            DownloadState.PAUSE -> {
                taskListenerMap[bean.taskId]?.onPaused(bean)
                globalListener.forEach {
                    it.onPaused(bean)
                }
            }
            DownloadState.COMPLETED -> {
                // After its success callback the per-task listener is unregistered, so later
                // events for this taskId reach only global listeners until one is set again.
                taskListenerMap[bean.taskId]?.apply {
                    onDownloadSuccess(bean)
                    removeDownloadListener(bean.taskId)
                }
                globalListener.forEach {
                    it.onDownloadSuccess(bean)
                }
            }
            DownloadState.ERROR -> {
                // As with completion, the exception comes from the bean, and the per-task listener
                // is dropped after it hears of the failure.
                taskListenerMap[bean.taskId]?.apply {
                    onDownloadFailed(bean, bean.exception)
                    removeDownloadListener(bean.taskId)
                }
                globalListener.forEach {
                    it.onDownloadFailed(bean, bean.exception)
                }
            }
            DownloadState.REMOVED -> {
                taskListenerMap[bean.taskId]?.onRemoved(bean)
                globalListener.forEach {
                    it.onRemoved(bean)
                }
            }
            else -> {
                // Any other status is only logged as an error, and no listener is called.
                DownloadLog.e(BaseDownloadManager.TAG, "未处理状态${status}", true)
            }
        }
        // Runs for every status, including unhandled ones; progress is read at handling time, not
        // when the event was posted.
        DownloadLog.d(BaseDownloadManager.TAG, "下载回调:${bean.taskId} 状态:${status} 进度${bean.progress}")
    }

    fun addGlobalDownloadListener(listener: DownloadListener) {
        globalListener.add(listener)
    }

    fun removeGlobalDownloadListener(listener: DownloadListener) {
        globalListener.remove(listener)
    }

    fun setDownloadListener(taskId: String, listener: DownloadListener) {
        taskListenerMap[taskId] = listener
    }

    fun removeDownloadListener(taskId: String) {
        taskListenerMap.remove(taskId)
    }


}
