/*
 * Adds the app id, and the account as the publisher id, to the app block of the common bid
 * request; the rest of the request is unchanged.
 */
package com.velvovik.internal.bidding.source

import com.velvovik.internal.bidding.OpenBiddingSource
import com.velvovik.internal.content.AdLoadRequest
import com.velvovik.mediation.MediationInfo
import org.json.JSONObject

/**
 * The open bidding of source 1: the bid request names its app id and account.
 */
internal class VungleBidSource(
    data: MediationInfo,
    request: AdLoadRequest,
    endpoint: String,
    private val appId: String,
    private val accountId: String
) : OpenBiddingSource(data, request, endpoint) {

    override fun createBidRequest(): JSONObject = super.createBidRequest().apply {
        // The base request always holds an app object, so getJSONObject finds it here.
        getJSONObject("app").put("id", appId).put("publisher", JSONObject().put("id", accountId))
    }
}
