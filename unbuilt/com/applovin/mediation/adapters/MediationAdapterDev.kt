/*
 * Fills an ad request for the AppLovin adapter after the base class has filled it. It adds a query
 * info type, a request agent and a placement request id, all taken from the server parameters.
 */
package com.applovin.mediation.adapters

import com.applovin.impl.sdk.utils.BundleUtils
import com.applovin.mediation.adapter.parameters.MaxAdapterParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkUtils
import com.velvovik.adapters.applovin.wrapper.zz
import com.velvovik.mediation.core.MediationAdRequestBuilder

class MediationAdapterDev constructor(sdk: AppLovinSdk) :
    zz(sdk, 0) {

    override fun fillRequest(
        builder: MediationAdRequestBuilder,
        params: MaxAdapterParameters
    ): MediationAdRequestBuilder {
        super.fillRequest(builder, params)

        val serverParameters = params.serverParameters
        // The DV360 bidder is only checked when the query info type is set
        var isDv360BidSource = false
        // Entered for any parameters that are not response parameters, or for response parameters
        // with a valid bid response; otherwise isDv360BidSource stays false.
        if (params !is MaxAdapterResponseParameters || AppLovinSdkUtils.isValidString(
                params.bidResponse
            )
        ) {
            // The bidder match ignores case, so "DV360" selects requester_type_3 here and
            // applovin_dv360 below.
            isDv360BidSource =
                "dv360".equals(BundleUtils.getString("bidder", "", serverParameters), ignoreCase = true)
            builder.setParameter(
                "query_info_type",
                if (isDv360BidSource) "requester_type_3" else "requester_type_2",
            )
        }

        // getBoolean defaults to true, so the request agent is set unless the server sends false.
        if (serverParameters.getBoolean("set_mediation_identifier", true)) {
            builder.setParameter(
                "request_agent",
                if (isDv360BidSource) "applovin_dv360" else "applovin"
            )
        }

        val placementRequestId = BundleUtils.getString("event_id", serverParameters)
        if (AppLovinSdkUtils.isValidString(placementRequestId)) {
            builder.setParameter("placement_req_id", placementRequestId)
        }
        return builder
    }
}
