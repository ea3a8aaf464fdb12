/*
 * Singleton front end for a download subsystem: callers turn configs into DownloadTaskBean tasks,
 * attach global or per-task listeners, and then pause, start or remove tasks by id. Scheduling is
 * handed to a lazily created DownloadTaskManager, and stored task rows are read through a lazily
 * opened DAO. Progress comes back through dispatchEvent to the listener dispatcher. Background
 * work runs on a shared IO scope.
 */
package com.transsion.base.download

import com.blankj.utilcode.util.Utils
import com.transsion.base.download.constant.DownloadPriority
import com.transsion.base.download.constant.DownloadState
import com.transsion.base.download.constant.DownloadType
import com.transsion.base.download.core.DownloadTaskManager
import com.transsion.base.download.data.DownloadStreamConfig
import com.transsion.base.download.data.DownloadTaskConfig
import com.transsion.base.download.db.DownloadDao
import com.transsion.base.download.db.DownloadDatabase
import com.transsion.base.download.db.DownloadTaskBean
import com.transsion.base.download.listener.DownloadListener
import com.transsion.base.download.listener.DownloadListenerDispatcher
import com.transsion.base.download.log.DownloadLog
import com.transsion.base.download.utils.getDownloadTaskId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object BaseDownloadManager {

    const val TAG = "BaseDownload"

    private val listenerDispatcher = DownloadListenerDispatcher()

    /**
     * The SupervisorJob keeps a failing child coroutine from cancelling this scope or its sibling
     * jobs.
     */
    internal val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    internal val taskManager by lazy { DownloadTaskManager() }

    /**
     * The database opens on first access, using Utils.getApp(), so the application must already be
     * set up there.
     */
    internal val downloadDao: DownloadDao by lazy { DownloadDatabase.getDatabase(Utils.getApp()).downloadDao() }

    fun addGlobalDownloadListener(listener: DownloadListener) {
        listenerDispatcher.addGlobalDownloadListener(listener)
    }

    fun removeGlobalDownloadListener(listener: DownloadListener) {
        listenerDispatcher.removeGlobalDownloadListener(listener)
    }

    fun setDownloadListener(taskId: String, listener: DownloadListener) {
        listenerDispatcher.setDownloadListener(taskId, listener)
    }

    fun removeDownloadListener(taskId: String) {
        listenerDispatcher.removeDownloadListener(taskId)
    }

    fun setMaxConcurrentDownloadCount(count: Int) {
        taskManager.setMaxConcurrentDownload(count)
    }

    /**
     * Runs off the caller's thread. When getRecoveryList returns null, nothing is re-queued. Each
     * recovered task goes back in at NORMAL priority, whatever priority it first had.
     */
    fun recoveryDownloadTask() {
        scope.launch {
            downloadDao.getRecoveryList()?.forEach {
                DownloadLog.d(TAG, "recovery download ${it.taskId} progress:${it.progress}")
                taskManager.addDownloadTask(it, DownloadPriority.NORMAL)
            }
        }
    }

    fun addDownloadTask(config: DownloadTaskConfig, listener: DownloadListener? = null): DownloadTaskBean {
        val downloadTaskBean = DownloadTaskBean(
            taskId = getDownloadTaskId(config.url),
            url = config.url,
            path = config.path,
            status = DownloadState.INIT,
            type = DownloadType.FILE,
            header = config.extraHeader,
            extraReport = config.extraReport
        )
        // The listener is registered before the task reaches the task manager, so it is already in
        // place for the task's first events.
        listener?.let {
            listenerDispatcher.setDownloadListener(downloadTaskBean.taskId, it)
        }
        taskManager.addDownloadTask(downloadTaskBean, config.priority)
        return downloadTaskBean
    }


    fun addDownloadTask(config: DownloadStreamConfig, listener: DownloadListener? = null): DownloadTaskBean? {
        // An empty child list returns null before any listener is registered or any task is
        // queued.
        if(config.childList.isEmpty()) {
            return null
        }
        val downloadTaskBean = DownloadTaskBean(
            taskId = getDownloadTaskId(config.childList[0].url),
            url = config.url,
            path = config.path,
            status = DownloadState.INIT,
            type = DownloadType.FILE_LIST,
            header = config.extraHeader,
            extraReport = config.extraReport
        )
        downloadTaskBean.childFileList = config.childList
        listener?.let {
            listenerDispatcher.setDownloadListener(downloadTaskBean.taskId, it)
        }
        taskManager.addDownloadTask(downloadTaskBean, config.priority)
        return downloadTaskBean
    }

    /**
     * This is a suspend function, so it must be called from a coroutine.
     */
    suspend fun getDownloadInfo(taskId: String): DownloadTaskBean? {
        return downloadDao.getDownloadInfo(taskId)
    }

    fun pauseDownload(taskId: String) {
        taskManager.pauseDownload(taskId)
    }

    fun startDownload(taskId: String) {
        taskManager.startDownload(taskId)
    }

    fun removeDownload(taskId: String, deleteUnzip: Boolean = false) {
        taskManager.removeDownload(taskId, deleteUnzip)
    }

    /**
     * The task machinery calls this with an updated task bean, and the dispatcher fans it out to
     * the listeners.
     */
    internal fun dispatchEvent(downloadTaskBean: DownloadTaskBean) {
        listenerDispatcher.onDispatchEvent(downloadTaskBean)
    }
}
