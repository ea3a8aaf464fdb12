/*
 * Keeps download tasks, their byte ranges and their child files in three tables that share taskId,
 * and reads them back when a task resumes or the process restarts. Range and child rows get
 * generated ids from insertRange and insertChildFile, and later progress writes go to those ids.
 * delete clears all three tables in one transaction.
 */
package com.transsion.base.download.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.transsion.base.download.constant.DownloadState

/**
 * updateRangeProgress and updateChildProgress are called from the range threads, so they do not
 * suspend; everything else does.
 */
@Dao
abstract class DownloadDao {

    /**
     * The tasks that were queued or running when the process ended.
     */
    @Query("SELECT * FROM download_task WHERE status IN (:states)")
    abstract suspend fun getRecoveryList(
        states: List<DownloadState> = listOf(DownloadState.WAIT, DownloadState.START, DownloadState.DOWNLOADING)
    ): List<DownloadTaskBean>?

    @Query("SELECT * FROM download_task WHERE taskId = :taskId")
    abstract suspend fun getDownloadInfo(taskId: String): DownloadTaskBean?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertTask(taskBean: DownloadTaskBean)

    /**
     * status is stored as an Int through DownloadConverters.fromState, so the enum's value must
     * stay stable for rows already written.
     */
    @Query("UPDATE download_task SET status = :status WHERE taskId = :taskId")
    abstract suspend fun updateTaskState(taskId: String, status: DownloadState)

    @Query("UPDATE download_task SET progress = :progress WHERE taskId = :taskId")
    abstract suspend fun updateTaskProgress(taskId: String, progress: Long)

    @Query("UPDATE download_task SET size = :size WHERE taskId = :taskId")
    abstract suspend fun updateTaskSize(taskId: String, size: Long)

    /**
     * Removes the task with its ranges and child files, so a new task of the same id starts clean.
     */
    @Transaction
    open suspend fun delete(taskId: String) {
        // Inside @Transaction the three deletes commit together, so no range or child row outlives
        // its task row, whatever the order.
        deleteTask(taskId)
        deleteRangeByTaskId(taskId)
        deleteChildByTaskId(taskId)
    }

    @Query("DELETE FROM download_task WHERE taskId = :taskId")
    protected abstract suspend fun deleteTask(taskId: String)

    /**
     * Returns the generated rangeId; getDownloadRange and updateRangeProgress look rows up by it.
     */
    @Insert
    abstract suspend fun insertRange(rangeBean: DownloadRangeBean): Long

    @Query("SELECT * FROM download_range WHERE rangeId = :rangeId")
    abstract suspend fun getDownloadRange(rangeId: Long): DownloadRangeBean

    @Query("SELECT * FROM download_range WHERE taskId = :taskId")
    abstract suspend fun getDownloadRangeList(taskId: String): List<DownloadRangeBean>?

    @Query("UPDATE download_range SET progress = :progress WHERE rangeId = :rangeId")
    abstract fun updateRangeProgress(rangeId: Long, progress: Long)

    @Query("DELETE FROM download_range WHERE taskId = :taskId")
    abstract suspend fun deleteRangeByTaskId(taskId: String)

    /**
     * Returns the generated fileId, the key that updateChildTaskSize and updateChildProgress use.
     */
    @Insert
    abstract suspend fun insertChildFile(childFileBean: DownloadChildFileBean): Long

    @Query("SELECT * FROM download_child_file WHERE taskId = :taskId")
    abstract suspend fun getChildFileList(taskId: String): List<DownloadChildFileBean>?

    @Query("UPDATE download_child_file SET size = :size WHERE fileId = :fileId")
    abstract suspend fun updateChildTaskSize(fileId: Long, size: Long)

    /**
     * Not suspending, so it blocks the calling thread; Room rejects such calls on the main thread
     * unless the builder allows them, and getDatabase does not.
     */
    @Query("UPDATE download_child_file SET progress = :progress WHERE fileId = :fileId")
    abstract fun updateChildProgress(fileId: Long, progress: Long)

    @Query("DELETE FROM download_child_file WHERE taskId = :taskId")
    abstract suspend fun deleteChildByTaskId(taskId: String)
}
