/*
 * Logs at error level the message followed by e's string form, with cause's stack trace attached.
 */
package com.velvovik.internal

import android.util.Log

/**
 * Logs an error [e] with its [message] under [tag].
 */
object ExceptionLog {
    @JvmStatic
    fun error(e: Throwable, message: String, tag: String, cause: Throwable?) {
        Log.e(tag, message + e, cause)
    }
}
