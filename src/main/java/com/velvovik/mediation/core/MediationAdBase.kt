/*
 * Default ad fields; revenuePrecision starts at 2, estimated from the floor, until a subclass
 * changes it.
 */
package com.velvovik.mediation.core

import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork

/**
 * The base of a loaded ad of the network [sourceId]; it reports show events to [callback].
 */
open class MediationAdBase(
    override var sourceId: Int,
    override var unitId: String
) : MediationAd {
    /** The network's name, unless one is set. */
    override var sourceName: String = ""
        get() = field.ifEmpty { AdNetwork.getAdapterName(sourceId) }
    override var costPerMille = 0.0
    override var revenuePrecision = 2
    var callback: MediationAdCallback? = null

    override fun destroy() {
        // Once the callback is dropped, later show events and show failures go unreported.
        callback = null
    }

    fun onAdFailedToShow(error: AdError) {
        callback?.onAdFailedToShow(this, error)
    }
}
