/*
 * Fills an ad request like the other AppLovin adapter, but sets no query info type and takes the
 * request agent from MediationAdapterBase.mediationTag().
 */
package com.applovin.mediation.adapters

import com.applovin.impl.sdk.utils.BundleUtils
import com.applovin.mediation.adapter.parameters.MaxAdapterParameters
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkUtils
import com.velvovik.adapters.applovin.wrapper.zz
import com.velvovik.mediation.core.MediationAdRequestBuilder

class MediationAdapterDev2 constructor(sdk: AppLovinSdk) :
    zz(sdk, 30) {

    override fun fillRequest(
        builder: MediationAdRequestBuilder,
        params: MaxAdapterParameters
    ): MediationAdRequestBuilder {
        super.fillRequest(builder, params)

        val serverParameters = params.serverParameters
        // A missing set_mediation_identifier counts as true.
        if (serverParameters.getBoolean("set_mediation_identifier", true)) {
            builder.setParameter("request_agent", MediationAdapterBase.mediationTag())
        }

        // event_id is copied as placement_req_id only when it is a valid string.
        val placementRequestId = BundleUtils.getString("event_id", serverParameters)
        if (AppLovinSdkUtils.isValidString(placementRequestId)) {
            builder.setParameter("placement_req_id", placementRequestId)
        }
        return builder
    }
}
