package com.velvovik.internal

import java.lang.ref.WeakReference

/**
 * Holds a callback weakly; [ref] is null while none is set.
 */
class CallbackHolder<T>(@JvmField var ref: WeakReference<T>?)
