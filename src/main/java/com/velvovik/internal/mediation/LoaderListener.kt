/*
 * Per-format gate for loaders: enqueue tells whether a loader may start now, and onLoaderFinished
 * reports its end with an optional error.
 */
package com.velvovik.internal.mediation

import com.cleversolutions.ads.AdError
import com.velvovik.internal.content.AdLoader

/**
 * Runs the loads of one format one at a time.
 */
internal interface LoaderListener {
    /** True when [loader] may start now, else it waits for its turn. */
    fun enqueue(loader: AdLoader): Boolean

    fun onLoaderFinished(loader: AdLoader?, error: AdError?)
}
