/*
 * Appends the separator and the stack trace to the caller's builder and prints the result at the
 * given level. The builder is changed in place.
 */
package com.velvovik.internal

import android.util.Log

/**
 * Logs a caught exception after the [message], separated by [separator].
 */
object ErrorLogger {
    @JvmStatic
    fun log(e: Throwable, separator: StringBuilder, message: StringBuilder, level: Int, tag: String) {
        Log.println(level, tag, message.append(separator).append(Log.getStackTraceString(e)).toString())
    }
}
