/*
 * Carries an error code and a message. A null message falls back to the text tied to the code, and
 * a code with no text of its own reads as an internal error. The companion holds shared instances
 * of the common codes.
 */
package com.cleversolutions.ads

/**
 * The error of an ad operation: a [code] and a readable [message]; the shared errors stand below.
 */
open class AdError @JvmOverloads constructor(
    val code: Int,
    message: String? = null
) {
    /**
     * A message-only error gets code 0, which reads as Internal error only if the message is also
     * null.
     */
    constructor(message: String?) : this(0, message)

    /**
     * For example, AdError(3) reads No Fill, AdError(3, "x") reads x, and AdError(5) reads
     * Internal error.
     */
    val message: String = message ?: when (code) {
        1 -> "Ad are not ready"
        2 -> "Timeout"
        3 -> "No Fill"
        6 -> "Reached cap"
        7 -> "Not initialized"
        8 -> "No internet connection detected"
        10 -> "Invalid configuration"
        12 -> "Ad already displayed"
        13 -> "Ad expired"
        else -> "Internal error"
    }

    override fun toString(): String = message

    companion object {
        @JvmField val NOT_READY = AdError(1)
        @JvmField val TIMEOUT = AdError(2)
        @JvmField val NO_FILL = AdError(3)
        @JvmField val REACHED_CAP = AdError(6)
        @JvmField val NOT_INITIALIZED = AdError(7)
        @JvmField val NO_CONNECTION = AdError(8)
        @JvmField val EXPIRED = AdError(13)
    }
}
