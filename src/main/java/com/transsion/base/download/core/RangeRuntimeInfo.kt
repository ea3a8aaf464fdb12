/*
 * Holds one attempt's connection so the retry loop can close it.
 */
package com.transsion.base.download.core

import java.net.HttpURLConnection

class RangeRuntimeInfo {
    var connection: HttpURLConnection? = null
}
