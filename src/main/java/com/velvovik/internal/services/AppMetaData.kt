/*
 * A process-wide concurrent map that rejects null keys and values.
 */
package com.velvovik.internal.services

import java.util.concurrent.ConcurrentHashMap

/**
 * The app's in-app metadata, read by the adapters.
 */
object AppMetaData {
    @JvmField
    val properties = ConcurrentHashMap<String, Any>()
}
