/*
 * Maps integer codes to download kinds, falling back to FILE for unknown codes.
 */
package com.transsion.base.download.constant

enum class DownloadType(val value: Int) {
    FILE(1),
    FILE_LIST(2),
    ;

    companion object {
        private val map = values().associateBy { it.value }
        fun fromInt(type: Int): DownloadType = map[type] ?: FILE
    }
}
