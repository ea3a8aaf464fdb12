package com.transsion.base.download.db

import androidx.annotation.Keep
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One file of a file-list task.
 */
@Keep
@Entity(tableName = "download_child_file")
data class DownloadChildFileBean(
    @PrimaryKey(autoGenerate = true)
    val fileId: Long = 0L,
    val taskId: String,
    val url: String,
    val path: String,
    var size: Long = 0L,
    var progress: Long = 0L
)
