/*
 * Holds the shared state of one bidding ad unit: the load request, the mediation info, and the
 * per-auction clearing price, winning network id and expiry time. Identity and price are read
 * straight from the request and the info, with the request's floor serving as the bid price.
 * Subclasses supply how an auction starts and how a win notice is sent.
 */
package com.velvovik.internal.bidding

import android.util.Log
import com.velvovik.internal.content.AdLoadRequest
import com.velvovik.internal.mediation.AdUnitEntry
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationParameters
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS

internal abstract class BidAdBase(
    request: AdLoadRequest,
    info: MediationInfo
) : AdUnitEntry(request, info), MediationAdBid {

    override val unitId: String
        get() = request.unitId

    override var extras: MediationParameters? = null
    var clearingPrice = 0.0
    /**
     * Starts at 33, the same value that resetBid restores and reportBidFailure passes with a loss.
     */
    var networkId: Int = 33
    var expiresAt = 0L

    override val sourceId: Int
        get() = info.sourceId

    override val sourceName: String
        get() = info.net

    /** The bid price, kept as the floor of the bid's request. */
    override val costPerMille: Double
        get() = request.floor

    override fun destroy() {
        reset()
    }

    /** Each auction starts with no clearing price and no network. */
    override fun resetBid() {
        clearingPrice = 0.0
        networkId = 33
    }

    /**
     * Causes 9, 7 and 3 get fixed messages, and any other cause is put into the text. The loss is
     * reported with a price of zero before the load failure is raised, so the bid state is handled
     * before listeners hear of the failure.
     */
    fun reportBidFailure(cause: Int) {
        val descr = when (cause) {
            9 -> "Missing bid price"
            7 -> "Missing ad markup"
            3 -> "Invalid Bid response"
            else -> "Invalid bid with reason $cause"
        }
        errorCode = 2

        noticeLoss(cause, 0.0, 33)
        if (CAS.settings.debugMode) {
            Log.println(Log.VERBOSE, "CAS.AI", "$logTag: Failed: $descr")
        }

        onAdLoadFailure(request, AdError(0, descr))
    }

    abstract fun sendWinNotice(mainRequest: AdLoadRequest)

    abstract fun startAuction(mainRequest: AdLoadRequest, auctionId: String, floor: Double)
}
