/*
 * The common request contract: the app context, named parameters and one failure path. Each
 * subtype adds its own success callback.
 */
package com.velvovik.mediation.core

import android.content.Context
import com.cleversolutions.ads.AdError

/**
 * A request to an adapter, answered by a success of its own kind or by [onFailure].
 */
interface MediationAdRequest {
    /** The app's context; throws ActivityNotFoundException while the library has none. */
    val context: Context

    fun getParameter(key: String): Any?

    fun onFailure(error: AdError)
}
