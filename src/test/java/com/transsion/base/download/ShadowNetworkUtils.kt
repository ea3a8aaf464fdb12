/*
 * Robolectric shadow that makes NetworkUtils.isAvailable() return a flag tests can switch.
 */
package com.transsion.base.download

import com.blankj.utilcode.util.NetworkUtils
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Answers isAvailable() without contacting any host. */
@Implements(NetworkUtils::class)
class ShadowNetworkUtils {
    companion object {
        /**
         * Volatile so a value set on the test thread is seen by other threads.
         */
        @Volatile
        var available = true

        @JvmStatic
        @Implementation
        fun isAvailable(): Boolean = available
    }
}
