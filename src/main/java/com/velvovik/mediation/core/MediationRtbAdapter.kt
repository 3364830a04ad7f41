/*
 * Adds fetchAdBid, which throws through notSupported unless a subclass overrides it.
 */
package com.velvovik.mediation.core

/**
 * An adapter whose units load as bids priced by the network.
 */
abstract class MediationRtbAdapter : MediationAdapterBase() {
    open fun fetchAdBid(request: MediationAdBidRequest): MediationAdLoader = notSupported(request)
}
