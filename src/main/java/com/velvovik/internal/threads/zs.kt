package com.velvovik.internal.threads

/**
 * A target of posted actions.
 */
interface zs {
    fun doAction(action: zr)
}
