/*
 * Builds an OpenRTB request from the load request, the session's device and geo info and the
 * adapter's signal data, and posts it as JSON to the endpoint. This object receives the HTTP
 * answer. Subclasses extend createBidRequest by calling super and adding fields.
 */
package com.velvovik.internal.bidding

import com.velvovik.internal.content.AdLoadRequest
import com.velvovik.internal.services.HttpRequestTask
import com.velvovik.internal.services.Session
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.core.MediationBannerAdRequest
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * A bid of an open bidding network: an OpenRTB 2.5 bid request carrying the adapter's signals,
 * posted to the network's [endpoint].
 */
internal abstract class OpenBiddingSource(
    data: MediationInfo,
    request: AdLoadRequest,
    endpoint: String
) : NetworkBidAd(data, request, endpoint) {

    override fun requestBid(endpoint: String) {
        // The request JSON is rebuilt on every call, so each post carries the request's current
        // floor.
        val body = createBidRequest().toString().toRequestBody("application/json".toMediaType())
        HttpRequestTask(buildRequest(endpoint).post(body), this).execute()
    }

    open fun createBidRequest(): JSONObject {
        val imp = JSONObject()
            .put("id", "1")
            .put("tagid", request.unitId)
            .put("bidfloor", request.floor)
            .put("bidfloorcur", "USD")
        val adView = request as? MediationBannerAdRequest
        // A banner object with the size is sent only when the request has a size and its format is
        // an ad view. Otherwise, for example for an interstitial request, the impression is marked
        // full-screen with an empty video object.
        if (adView != null && request.format.isAdView) {
            imp.put("banner", JSONObject().put("w", adView.adSize.width).put("h", adView.adSize.height))
        } else {
            imp.put("instl", 1).put("video", JSONObject())
        }
        // The top level reuses the auction id, wraps the single impression, and sends the
        // adapter's signals as buyeruid. at 1 asks for a first-price auction, and cur limits bids
        // to USD.
        return JSONObject()
            .put("id", auctionId)
            .put("imp", JSONArray().put(imp))
            .put("app", JSONObject().put("bundle", request.context.packageName))
            .put("device", JSONObject()
                .put("ua", Session.deviceInfo.userAgent)
                .put("geo", JSONObject().put("country", Session.geoInfo.countryCode)))
            .put("user", JSONObject().put("buyeruid", signalData))
            .put("at", 1)
            .put("cur", JSONArray().put("USD"))
    }
}
