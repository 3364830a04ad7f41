/*
 * Chooses an OpenBiddingSource for a request from the info's source id: ids 1, 25 and 15 each
 * build their own bid source class with an endpoint, and any other id gives null. Each of those
 * three also needs the MediationUnitInfo to hold request params for this request, or it gives
 * null. Endpoint parts come from string parameters, with a fixed fallback when a parameter is
 * missing. AdUnitBuilder calls this for adapters that are neither MediationAdapter nor
 * MediationRtbAdapter.
 */
package com.velvovik.internal.mediation

import com.velvovik.internal.bidding.OpenBiddingSource
import com.velvovik.internal.bidding.source.VungleBidSource
import com.velvovik.internal.bidding.source.YandexBidSource
import com.velvovik.internal.bidding.source.YsoBidSource
import com.velvovik.internal.content.AdLoadRequest
import com.velvovik.mediation.MediationInfo

/**
 * Factory for creating instances of various bidding sources.
 *
 * This class is responsible for instantiating specific bidding sources
 * based on the provided bid information.
 */
internal object BiddingSourceFactory {

    /**
     * Creates the appropriate bidding source depending on demand-source id.
     * @return null if current [data] unsupported.
     */
    fun createBiddingSource(request: AdLoadRequest, data: MediationInfo): OpenBiddingSource? = when (data.sourceId) {
        1 -> {
            if ((data as MediationUnitInfo).hasRequestParam(request)) {
                // The EndPointID parameter, or its fallback, becomes the last path segment of the
                // endpoint.
                val endPointId = data.getStrParameter("EndPointID")
                    ?: "VUNGLE_ENDPOINT_ID"

                val endpointURL =
                    "https://rtb.ads.vungle.com/bid/t/$endPointId"
                // The app id is read with a null argument, and a missing AccountID is passed as an
                // empty string.
                val appIdZone: String = data.getAppId(null)
                VungleBidSource(
                    data, request, endpointURL, appIdZone,
                    data.getStrParameter("AccountID") ?: ""
                )
            } else null
        }
        25 -> {
            if ((data as MediationUnitInfo).hasRequestParam(request)) {
                // An "endpoint" parameter replaces the whole URL here, while for id 15 the "sspid"
                // parameter only fills in the query value.
                val endpointURL = "https://dsp.ysonetwork.com/rtb/v2.5.0/bid/bid-request"
                YsoBidSource(
                    data, request,
                    data.getStrParameter("endpoint") ?: endpointURL
                )
            } else null
        }
        15 -> {
            if ((data as MediationUnitInfo).hasRequestParam(request)) {
                YandexBidSource(
                    data,
                    request,
                    "https://mobile.yandexadexchange.net/openbidding?ssp-id=" + (data.getStrParameter("sspid")
                        ?: "YANDEX_SSP_ID")
                )
            } else null
        }
        else -> null
    }
}
