/*
 * Room entity for one row of the download_task table, plus in-memory state that Room ignores.
 * changeStatus and updateProgress write each change to BaseDownloadManager.downloadDao and then
 * notify listeners through BaseDownloadManager.dispatchEvent. Both run under one lazily created
 * Mutex, so their database write and dispatch do not interleave. Equality and hashing use only
 * taskId.
 */
package com.transsion.base.download.db

import androidx.annotation.Keep
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.transsion.base.download.BaseDownloadManager
import com.transsion.base.download.constant.DownloadState
import com.transsion.base.download.constant.DownloadType
import com.transsion.base.download.data.DownloadChildConfig
import com.transsion.base.download.listener.DownloadException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Keep
@Entity(tableName = "download_task")
data class DownloadTaskBean(
    @PrimaryKey
    val taskId: String,
    val url: String,
    val path: String,
    @Volatile
    var status: DownloadState,
    val type: DownloadType = DownloadType.FILE,
    val header: HashMap<String, String>? = null,
    val extraReport: HashMap<String, String>? = null,
    @Volatile
    var progress: Long = 0L,
    var size: Long = 0L,
    val createTime: Long = System.currentTimeMillis(),
    var timestamp: Long = System.currentTimeMillis()
) {
    @Ignore
    var exception: DownloadException? = null

    @Ignore
    internal var breakDownload: Boolean = false

    @Ignore
    private var mutex: Mutex? = null

    @Ignore
    internal var childFileList: MutableList<DownloadChildConfig>? = null

    /**
     * Does nothing when the status is unchanged, so repeated calls with the same state cause no
     * database write or event.
     */
    internal suspend fun changeStatus(status: DownloadState) {
        if (this.status != status) {
            if (mutex == null) {
                mutex = Mutex()
            }
            mutex?.withLock {
                this.status = status
                // REMOVED deletes the row instead of storing the state, but the event is still
                // dispatched with REMOVED.
                if (status != DownloadState.REMOVED) {
                    BaseDownloadManager.downloadDao.updateTaskState(taskId, status)
                } else {
                    BaseDownloadManager.downloadDao.delete(taskId)
                }
                BaseDownloadManager.dispatchEvent(this@DownloadTaskBean)
            }
        }
    }

    internal suspend fun updateProgress(progress: Long) {
        // Progress of zero or below is ignored.
        if (progress > 0) {
            // Mutex is created only in changeStatus, so progress is neither stored nor dispatched
            // until a status change has happened on this instance.
            mutex?.withLock {
                BaseDownloadManager.downloadDao.updateTaskProgress(taskId, progress)
                this.progress = progress
                // Progress reported in any state other than DOWNLOADING is stored but no event is
                // sent.
                if (this.status == DownloadState.DOWNLOADING) {
                    BaseDownloadManager.dispatchEvent(this@DownloadTaskBean)
                }
            }
        }
    }

    /**
     * Only ERROR and COMPLETED count as finished, so every other state returns false.
     */
    internal fun isFinished(): Boolean {
        return (this.status == DownloadState.ERROR || this.status == DownloadState.COMPLETED)
    }

    internal fun breakCurrentDownload() {
        // Only sets the flag, and nothing in this class resets it.
        breakDownload = true
    }

    /**
     * Two instances with the same taskId but different status or progress are equal and hash
     * alike.
     */
    override fun hashCode(): Int {
        return taskId.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other == null || this::class != other::class) {
            return false
        }
        return taskId == (other as DownloadTaskBean).taskId
    }
}
