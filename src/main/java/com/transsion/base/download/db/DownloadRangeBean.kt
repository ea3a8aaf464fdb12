package com.transsion.base.download.db

import androidx.annotation.Keep
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

/**
 * One byte range of a single-file task; for a file list, one child file built from its row.
 */
@Keep
@Entity(tableName = "download_range")
data class DownloadRangeBean(
    @PrimaryKey(autoGenerate = true)
    val rangeId: Long = 0L,
    val taskId: String,
    val url: String,
    val startRange: Long,
    val endRange: Long,
    @Volatile
    var progress: Long = 0L
) {
    /**
     * Not stored: set only for a child file, whose own path replaces the task's.
     */
    @Ignore
    var path: String? = null

    @Ignore
    var childFile: Boolean = false

    fun isChildFile(): Boolean = childFile
}
