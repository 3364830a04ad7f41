package com.velvovik.internal.services

import java.util.concurrent.ConcurrentHashMap

/**
 * The app's in-app metadata, read by the adapters.
 */
object zl {
    @JvmField
    val zo = ConcurrentHashMap<String, Any>()
}
