package com.transsion.base.download.constant

/**
 * Any priority other than NORMAL puts the task at the front of the queue and starts it at once.
 */
enum class DownloadPriority {
    NORMAL,
    HIGH,
}
