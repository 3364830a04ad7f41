package com.velvovik.internal

import android.util.Log

/**
 * Logs an error [e] with its [message] under [tag].
 */
object zz {
    @JvmStatic
    fun zz(e: Throwable, message: String, tag: String, cause: Throwable?) {
        Log.e(tag, message + e, cause)
    }
}
