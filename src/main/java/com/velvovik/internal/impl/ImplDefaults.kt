/*
 * Holds one shared fallback adapter, a stub carrying an error of code 0, so it never loads.
 */
package com.velvovik.internal.impl

import com.cleversolutions.ads.AdError
import com.velvovik.mediation.core.MediationAdapterBase

internal object ImplDefaults {
    /** The adapter of a request that has none of its own; it can't load. */
    @JvmField
    val defaultAdapter: MediationAdapterBase = StubAdapter(AdError(0))
}
