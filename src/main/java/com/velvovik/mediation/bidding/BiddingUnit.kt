/*
 * Implemented by units that bid by loading their ad through a bid request.
 */
package com.velvovik.mediation.bidding

import com.velvovik.mediation.core.MediationAdBidRequest

/**
 * A network unit that bids by loading its ad: the ad comes with its price through the request.
 */
interface BiddingUnit {
    fun bid(request: MediationAdBidRequest)
}
