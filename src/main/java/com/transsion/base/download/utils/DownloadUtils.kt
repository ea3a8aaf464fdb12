/*
 * Turns a URL into a download task id: its MD5 digest in lowercase hex.
 */
package com.transsion.base.download.utils

import java.security.MessageDigest

fun getDownloadTaskId(url : String) : String{
    val messageDigest = MessageDigest.getInstance("MD5")
    val bytes = url.toByteArray()
    val digestBytes = messageDigest.digest(bytes)
    // Each of the 16 digest bytes becomes two zero-padded hex digits, so every id has 32
    // characters.
    return digestBytes.joinToString(separator = "") { byte ->
        String.format("%02x", byte)
    }
}
