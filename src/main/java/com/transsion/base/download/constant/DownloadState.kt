/*
 * Lists download lifecycle states with integer codes; fromInt turns an unknown code into INIT.
 */
package com.transsion.base.download.constant

enum class DownloadState(val value: Int) {
    INIT(0),
    WAIT(1),
    START(2),
    DOWNLOADING(3),
    PAUSE(4),
    ERROR(5),
    COMPLETED(6),
    REMOVED(7),
    ;

    companion object {
        private val map = values().associateBy { it.value }
        fun fromInt(type: Int): DownloadState = map[type] ?: INIT
    }
}
