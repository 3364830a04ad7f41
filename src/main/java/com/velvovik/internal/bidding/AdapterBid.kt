/*
 * Bids through a legacy BiddingUnit. It keeps RtbAdapterBid's auction flow and changes only where
 * the bid request is sent. The request must already carry info, or construction throws.
 */
package com.velvovik.internal.bidding

import com.velvovik.internal.content.AdLoadRequest
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.mediation.core.MediationAdBidRequest

/**
 * The bid of a legacy adapter's [BiddingUnit] (from `initBidding`).
 */
internal class AdapterBid(private val unit: BiddingUnit, request: AdLoadRequest) :
    RtbAdapterBid(request, request.info!!) {

    override fun fetch(request: MediationAdBidRequest) {
        unit.bid(request)
    }
}
