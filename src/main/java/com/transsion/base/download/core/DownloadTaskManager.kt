/*
 * Schedules downloads: beans wait in taskQueue, move into runningMap when executeNext starts them,
 * and leave it when the global listener reports success or failure or when a pause callback
 * finishes. addDownloadTask records the task in the database, then either appends it or puts it at
 * the head of the queue and makes room for it. Both executeNext and removeAndContinue work under
 * this instance's monitor, and each path that frees a slot calls executeNext again. Pause and
 * remove look up the in-memory bean by task id, and removal falls back to the stored record.
 */
package com.transsion.base.download.core

import com.blankj.utilcode.util.FileUtils
import com.transsion.base.download.BaseDownloadManager
import com.transsion.base.download.constant.DownloadPriority
import com.transsion.base.download.constant.DownloadState
import com.transsion.base.download.constant.DownloadType
import com.transsion.base.download.db.DownloadChildFileBean
import com.transsion.base.download.db.DownloadTaskBean
import com.transsion.base.download.listener.DownloadException
import com.transsion.base.download.listener.SimpleDownloadListener
import com.transsion.base.download.log.DownloadLog
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DownloadTaskManager {

    private val downloadDao = BaseDownloadManager.downloadDao

    /**
     * Limit on runningMap entries checked by executeNext; setMaxConcurrentDownload lowers any
     * value above 3 to 3 and keeps smaller values as given.
     */
    private var maxConcurrentDownload = 1

    /**
     * Waiting beans in start order; index 0 is the next to run.
     */
    internal val taskQueue = CopyOnWriteArrayList<DownloadTaskBean>()
    internal val runningMap = ConcurrentHashMap<DownloadTaskBean, IDownloadTask>()
    private val addMutex = Mutex()

    init {
        // Registered once per instance; success and failure both free the slot and pull the next
        // task.
        BaseDownloadManager.addGlobalDownloadListener(object : SimpleDownloadListener() {
            override fun onDownloadSuccess(bean: DownloadTaskBean) {
                removeAndContinue(bean)
            }

            override fun onDownloadFailed(bean: DownloadTaskBean, exception: DownloadException?) {
                removeAndContinue(bean)
            }
        })
    }

    /**
     * Matches on taskId rather than key identity, so a different bean object with the same id
     * still frees the slot; holding the same monitor as executeNext stops a start from overlapping
     * the removal.
     */
    internal fun removeAndContinue(bean: DownloadTaskBean) {
        synchronized(this) {
            val keyIterator = runningMap.keys.iterator()
            while (keyIterator.hasNext()) {
                val key = keyIterator.next()
                if (key.taskId == bean.taskId) {
                    keyIterator.remove()
                }
            }
        }
        executeNext()
    }

    fun addDownloadTask(taskBean: DownloadTaskBean, priority: DownloadPriority) {
        // Started on the caller's thread up to the fair lock, so that tasks reach the queue in the
        // order they were added.
        BaseDownloadManager.scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // The lock covers the duplicate check and the queue insert together, so two adds of
            // one id cannot both pass findTaskById.
            addMutex.withLock {
                // 判断任务是否重复
                if (findTaskById(taskBean.taskId) != null) {
                    DownloadLog.e(BaseDownloadManager.TAG, "重复添加任务，忽略: ${taskBean.url}", true)
                    return@launch
                }
                DownloadLog.e(BaseDownloadManager.TAG, "添加任务，${taskBean.taskId} progress:${taskBean.progress} ${taskBean.url}", true)

                // 插入数据库
                downloadDao.getDownloadInfo(taskBean.taskId)?.let {
                    if (it.status != DownloadState.COMPLETED) {
                        taskBean.progress = it.progress
                    } else {
                        insertTask(taskBean)
                    }
                } ?: run {
                    insertTask(taskBean)
                }
                taskBean.changeStatus(DownloadState.WAIT)

                // NORMAL appends and fills a free slot if there is one; any other priority goes to
                // index 0 and may displace a running task.
                if (priority == DownloadPriority.NORMAL) {
                    taskQueue.add(taskBean)
                    executeNext()
                } else {
                    taskQueue.add(0, taskBean)
                    forceExecuteFirst()
                }
            }
        }
    }

    /**
     * Deletes before inserting so a stale row with the same id is replaced. For FILE_LIST, a child
     * with an empty path falls back to the URL's last segment, e.g. url ".../img/b.png" under task
     * path "/dl/x" is stored as "/dl/x/b.png"; null sizes add 0 to the folder total, which is
     * written to the bean and the database.
     */
    private suspend fun insertTask(taskBean: DownloadTaskBean) {
        downloadDao.delete(taskBean.taskId)
        downloadDao.insertTask(taskBean)
        var dirSize = 0L
        if (taskBean.type == DownloadType.FILE_LIST) {
            taskBean.childFileList?.forEach {
                var childPath = it.path
                if (childPath.isEmpty()) {
                    childPath = it.url.substringAfterLast("/")
                }
                val fileBean = DownloadChildFileBean(
                    taskId = taskBean.taskId,
                    url = it.url,
                    path = "${taskBean.path}/$childPath",
                    size = it.size
                )
                dirSize += fileBean.size ?: 0
                downloadDao.insertChildFile(fileBean)
            }
            // 更新文件夹大小
            taskBean.size = dirSize
            downloadDao.updateTaskSize(taskBean.taskId, dirSize)
        }
    }

    fun setMaxConcurrentDownload(count: Int) {
        // For example 5 becomes 3; the executeNext call starts at most one queued task here.
        maxConcurrentDownload = count.coerceAtMost(3)
        executeNext()
    }

    fun pauseDownload(taskId: String) {
        BaseDownloadManager.scope.launch {
            val taskBean = findTaskById(taskId) ?: return@launch
            // Finished tasks are left as they are. Otherwise the status becomes PAUSE and the bean
            // leaves the queue; a running task frees its slot only in the pause callback.
            if (!taskBean.isFinished()) {
                taskBean.changeStatus(DownloadState.PAUSE)
                taskQueue.remove(taskBean)
                runningMap[taskBean]?.pause {
                    removeAndContinue(taskBean)
                }
            }
        }
    }

    fun startDownload(taskId: String) {
        BaseDownloadManager.scope.launch {
            // Reloads the stored record, so the task resumes from saved progress; completed
            // records are not restarted here, and addDownloadTask ignores ids already queued or
            // running.
            downloadDao.getDownloadInfo(taskId)?.let {
                if (it.status != DownloadState.COMPLETED) {
                    addDownloadTask(it, DownloadPriority.NORMAL)
                }
            }
        }
    }

    fun removeDownload(taskId: String, deleteUnzip: Boolean = false) {
        BaseDownloadManager.scope.launch {
            val task: DownloadTaskBean? = findTaskById(taskId)
            // The in-memory bean is preferred; otherwise the stored record supplies the status
            // change and the path to delete.
            val downloadInfo: DownloadTaskBean? = task ?: downloadDao.getDownloadInfo(taskId)
            if (task != null) {
                if (!task.isFinished()) {
                    task.changeStatus(DownloadState.REMOVED)
                    taskQueue.remove(task)
                    runningMap[task]?.pause {
                        removeAndContinue(task)
                    }
                }
            } else {
                downloadInfo?.changeStatus(DownloadState.REMOVED)
            }
            try {
                if (downloadInfo != null) {
                    val filePath = downloadInfo.path
                    // A file list's path is its folder, which goes with the files in it.
                    FileUtils.delete(filePath)
                    // 删除zip所在目录
                    if (deleteUnzip && filePath.endsWith(".zip")) {
                        // For example "/d/pack/a.zip" gives "/d/pack", which is emptied and then
                        // removed.
                        val unZipPath = filePath.substringBeforeLast("/")
                        FileUtils.deleteAllInDir(unZipPath)
                        File(unZipPath).delete()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Starts at most one queued task per call. isForceRun ignores maxConcurrentDownload.
     */
    private fun executeNext(isForceRun: Boolean = false) {
        synchronized(this) {
            if (taskQueue.isEmpty()) {
                return
            }
            // With isForceRun set, a task starts even when runningMap is already full.
            if (runningMap.size >= maxConcurrentDownload && !isForceRun) {
                return
            }
            val taskBean = taskQueue.first()
            val task = if (taskBean.type == DownloadType.FILE_LIST) {
                FileListDownloadTaskImpl(taskBean)
            } else {
                FileDownloadTaskImpl(taskBean)
            }
            // 重头下载
            if (taskBean.status == DownloadState.COMPLETED) {
                // A completed bean restarts from 0, and its old file is deleted first.
                taskBean.progress = 0
                File(taskBean.path).apply {
                    if (exists()) {
                        delete()
                    }
                }
            }
            // Taken under the lock, so a close second call sees the slot filled and the task gone.
            runningMap[taskBean] = task
            taskQueue.remove(taskBean)
            // Status change and start run after the lock is released, in their own coroutine.
            BaseDownloadManager.scope.launch {
                taskBean.breakDownload = false
                taskBean.changeStatus(DownloadState.START)
                task.startDownload()
            }
            DownloadLog.d(BaseDownloadManager.TAG, "executeNext taskQueue:${taskQueue.size} runningMap:${runningMap.size}")
        }
    }

    private suspend fun forceExecuteFirst() {
        if (taskQueue.isEmpty()) {
            return
        }
        // When the map is full and holds more than one task, the running task with the newest
        // timestamp is paused; in its callback it is set to WAIT, removed and put at index 1,
        // right behind the new head, before executeNext starts the head. With a limit of 1 and one
        // task running, the forced start leaves two tasks running at once.
        if (runningMap.size >= maxConcurrentDownload && runningMap.size > 1) {
            findLastTask()?.let { lastTask ->
                runningMap[lastTask]?.pause {
                    lastTask.changeStatus(DownloadState.WAIT)
                    runningMap.remove(lastTask)
                    taskQueue.add(1, lastTask)
                    executeNext()
                }
            }
        } else if (maxConcurrentDownload == 1 && runningMap.size == 1) {
            executeNext(true)
        } else {
            executeNext()
        }
    }

    /**
     * Returns the key with the largest timestamp, or null on an empty map; a key whose timestamp
     * is not above 0 is never chosen.
     */
    private fun findLastTask(): DownloadTaskBean?  {
        var selectKey: DownloadTaskBean? = null
        runningMap.keys.forEach { key ->
            if ((selectKey?.timestamp ?: 0) < key.timestamp) {
                selectKey = key
            }
        }
        return selectKey
    }

    /**
     * Checks waiting tasks first, then running ones; null means the id is in neither, and callers
     * then stop or use the database.
     */
    private fun findTaskById(taskId: String): DownloadTaskBean? {
        taskQueue.forEach {
            if (it.taskId == taskId) {
                return it
            }
        }
        runningMap.keys.forEach { key ->
            if (key.taskId == taskId) {
                return key
            }
        }
        return null
    }

}
