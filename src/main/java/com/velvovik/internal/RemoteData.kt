package com.velvovik.internal

import com.velvovik.internal.mediation.MediationUnitInfo

/**
 * The mediation settings of one format: whether it is [enabled], the [sources] (the providers)
 * and the [priceSource]; [formatFlags] hold every format's flags by format value.
 */
internal class RemoteData(
    @JvmField val enabled: Boolean,
    @JvmField val sources: List<MediationUnitInfo>,
    @JvmField val priceSource: Int,
    @JvmField val formatFlags: IntArray
)
