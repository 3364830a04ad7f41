package com.velvovik.internal.bidding.source

import com.velvovik.internal.bidding.OpenBiddingSource
import com.velvovik.internal.content.AdLoadRequest
import com.velvovik.mediation.MediationInfo

/**
 * The open bidding of source 15.
 */
internal class YandexBidSource(data: MediationInfo, request: AdLoadRequest, endpoint: String) :
    OpenBiddingSource(data, request, endpoint)
