package com.velvovik.internal.content

import com.cleversolutions.ads.AdError

/**
 * An internal error caused by an exception.
 */
internal class ExceptionAdError(message: String, val cause: Throwable) : AdError(0, "$message: $cause")
