/*
 * The receiver that PostedAction calls with itself when it runs.
 */
package com.velvovik.internal.threads

/**
 * A target of posted actions.
 */
interface ActionTarget {
    fun doAction(action: PostedAction)
}
