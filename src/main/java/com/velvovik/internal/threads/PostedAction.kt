/*
 * Packs an id and two arguments into a Runnable that hands itself to its target when run.
 */
package com.velvovik.internal.threads

/**
 * A posted action [id] with its [arg] and [extra]; running it hands it to its [target].
 */
class PostedAction(
    @JvmField val id: Int,
    @JvmField val target: ActionTarget,
    @JvmField val arg: Any?,
    @JvmField val extra: Any?
) : Runnable {
    override fun run() {
        target.doAction(this)
    }
}
