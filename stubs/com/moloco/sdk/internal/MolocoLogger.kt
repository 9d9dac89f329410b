// Stand-in for the Moloco ad SDK: its logger, which writes to android.util.Log.
package com.moloco.sdk.internal

import android.util.Log

object MolocoLogger {
    fun adapter(tag: String, isDebugBuild: Boolean, msg: String) {
        Log.println(if (isDebugBuild) Log.DEBUG else Log.INFO, tag, msg)
    }

    fun error(tag: String, msg: String, exception: Throwable?) {
        Log.e(tag, msg, exception)
    }
}
