/*
 * Runs one server-side bid for a network. startAuction prepares the request and registers this
 * object as its signal callback. onSignalAdSuccess stores the signal and runs the subclass's
 * requestBid on an IO thread, and onReceiveHttpResponse turns the HTTP reply into a parsed bid or
 * a load failure. A parsed bid sets the request floor, which is the reported price, and an expiry
 * five minutes ahead. The bid then ends in sendWinNotice, which fires the win and billing URLs and
 * loads the markup for the main request, or in noticeLoss, which fires the loss URL. Both clear
 * the bid with resetBid.
 */
package com.velvovik.internal.bidding

import android.util.Log
import com.velvovik.internal.BidResponseParser
import com.velvovik.internal.ErrorLogger
import com.velvovik.internal.CallbackHolder
import com.velvovik.internal.content.AdLoadRequest
import com.velvovik.internal.content.ExceptionAdError
import com.velvovik.internal.services.HttpRequestTask
import com.velvovik.internal.services.HttpResponse
import com.velvovik.internal.services.HttpResponseListener
import com.velvovik.internal.services.ServiceManager
import com.velvovik.internal.services.Session
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.api.MediationAdSignalCallback
import com.velvovik.mediation.api.MediationLoadAdBuilder
import com.velvovik.mediation.bidding.BidResponse
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdExpiresCallback
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.android.CAS
import java.lang.ref.WeakReference
import okhttp3.Request
import org.json.JSONObject

internal abstract class NetworkBidAd(
    data: MediationInfo,
    request: AdLoadRequest,
    val endpoint: String
) : BidAdBase(request, data), MediationAdSignalCallback, HttpResponseListener {

    /**
     * Set per auction by startAuction and passed to the response parser, then cleared by resetBid.
     */
    var auctionId = ""
    var signalData = ""
    /**
     * Holds the expiry listener only through a WeakReference, so registering a listener does not
     * keep it alive.
     */
    val expiresHolder = CallbackHolder<MediationAdExpiresCallback>(null)

    @JvmField
    var bidResponse: BidResponse? = null

    override val revenuePrecision: Int
        get() = 1

    /**
     * An empty markup string counts as no bid, so every check built on this sees only usable
     * markup.
     */
    override fun getBidResponse(): String? {
        return bidResponse?.adm?.takeIf { it.isNotEmpty() }
    }

    /**
     * Register a callback to be invoked when an impression expires,
     * or set null to unregister the callback.
     */
    override fun getExpiresCallback(): MediationAdExpiresCallback? {
        return expiresHolder.ref?.get()
    }

    override fun setExpiresCallback(callback: MediationAdExpiresCallback?) {
        expiresHolder.ref = if (callback != null) WeakReference(callback) else null
    }

    override val format: AdFormat
        get() = request.format

    /**
     * Indicates if bid response contain not empty ads markup.
     * Also response not marked as expired.
     */
    override fun isAdCached(): Boolean {
        // The also block is attached to the expiry test alone. Because of short-circuiting, the
        // expiry callback and the loss notice with cause 102 run only when markup exists, the ad
        // is not closed and expiresAt has passed. A listener that throws is logged, and the loss
        // notice is still sent.
        return getBidResponse() != null && !isClosed() &&
                (expiresAt == 0L || expiresAt > System.currentTimeMillis())
                .also { result ->
                    if (!result) {
                        try {
                            getExpiresCallback()?.onAdExpired(this)
                        } catch (e: Throwable) {
                            val builder = StringBuilder().append(logTag).append(": Expire")
                            ErrorLogger.log(e, StringBuilder("\n"), builder, Log.ERROR, "CAS.AI")
                        }
                        noticeLoss(102, 0.0, 33)
                    }
                }
    }

    /**
     * Indicates if bid response has no ads markup,
     * has no expiration time or is already expired.
     */
    override val isExpired
        get() = getBidResponse() == null
                || expiresAt == 0L
                || expiresAt < System.currentTimeMillis()

    override val creativeId: String?
        get() = bidResponse?.creativeID

    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        super.onAdLoadSuccess(request, ad)
        // Clears the pending load only after the parent has handled the success.
        pendingLoad = null
    }

    override fun onSignalAdSuccess(signalData: String) {
        // Records the signal, sends load results to this object, stamps the signal time and
        // cancels the current job before the handler post and the bid fetch.
        this.signalData = signalData
        request.setLoadCallback(this)
        request.signalTime = System.currentTimeMillis()
        request.cancelJob()

        CASHandler.post(10000, request)

        // The network call in requestBid runs off the main thread, and anything it throws becomes
        // a load failure in fetchBid.
        CASHandler.postIO {
            fetchBid(this)
        }
    }

    override fun onSignalAdFailure(error: AdError) {
        onAdLoadFailure(request, error)
    }

    override fun onReceiveHttpResponse(response: HttpResponse) {
        // Status codes are checked before the transport exception. 204 means no fill and 400 and
        // 404 are request errors. Only after these does an exception turn into error code 8.
        val code = response.code
        if (code == 204) {
            request.onAdLoadFailure(request, AdError.NO_FILL)
            return
        }
        if (code == 400) {
            request.onAdLoadFailure(request,
                AdError(10, "Invalid Bid request"))
            return
        }
        if (code == 404) {
            request.onAdLoadFailure(request,
                AdError(10, "Invalid endpoint response 404"))
            return
        }
        response.exception?.let {
            request.onAdLoadFailure(request,
                AdError(8, it.toString()))
            return
        }
        try {
            val body = response.body

            if (body == null || body.isEmpty()) {
                if (CAS.settings.debugMode) {
                    Log.println(Log.VERBOSE, "CAS.AI", "$logTag: Bid Response with empty json body")
                }
                request.onAdLoadFailure(request, AdError.NO_FILL)
                return
            }
            // The body is decoded with the platform default charset and parsed as JSON. A null
            // result from the parser fails the load with the parser's own message for that JSON.
            val jsonObject = JSONObject(String(body))
            val bid = BidResponseParser.parse(jsonObject, auctionId)
            if (bid == null) {
                request.onAdLoadFailure(
                    request,
                    AdError(0, BidResponseParser.errorMessage(jsonObject))
                )
                return
            }
            bidResponse = bid
            // The floor is set before the checks, so costPerMille reports this bid's price from
            // here on. A price of 0 or less fails with cause 9, and empty markup fails with cause
            // 7. Each of these also sends a loss notice through reportBidFailure.
            request.floor = bid.price
            if (bid.price <= 0) {
                reportBidFailure(9)
                return
            }
            if (getBidResponse().isNullOrEmpty()) {
                reportBidFailure(7)
                return
            }
            // Received bid stays valid for 5 minutes
            expiresAt = System.currentTimeMillis() + 300000
            request.onAdLoadSuccess(request, this)
        } catch (e: Throwable) {
            // Any parse or callback error becomes an exception-wrapped load failure instead of
            // propagating to the caller.
            request.onAdLoadFailure(
                request,
                ExceptionAdError("Parse bid response failed", e)
            )
        }
    }

    override fun startAuction(mainRequest: AdLoadRequest, auctionId: String, floor: Double) {
        // Clears the previous auction's loader, bid and signal first, so an early return does not
        // leave stale markup behind.
        loader = null

        bidResponse = null
        signalData = ""
        errorCode = 10
        // With no endpoint the auction fails at once, and no signal is requested.
        if (endpoint.isEmpty()) {
            onAdLoadFailure(request, AdError(10, "Endpoint not set"))
            return
        }
        request.floor = floor
        this.auctionId = auctionId
        // The request takes on the main request, holds this object only weakly as its signal
        // callback, and then starts loading.
        request.handleRequest(mainRequest)
        request.signalState.ref = WeakReference(this)
        request.startLoad()
    }

    final override fun resetBid() {
        // Clears this class's bid fields, then lets the base reset the clearing price and network
        // id. Because this override is final, subclasses cannot skip either part.
        expiresAt = 0
        auctionId = ""
        signalData = ""
        bidResponse = null
        super.resetBid()
    }

    abstract fun requestBid(endpoint: String)

    override fun sendWinNotice(mainRequest: AdLoadRequest) {
        val response = bidResponse
        // A closed ad, or a bid already cleared by resetBid after an earlier win or loss, fails
        // the main request with a not-applied error instead.
        if (isClosed() || response == null) {
            mainRequest.onAdLoadFailure(
                mainRequest,
                AdError(0, "${info.identifier} Operation Load ad Content not applied")
            )
            return
        }

        errorCode = 10

        // Fall back to a clearing price below the bid floor
        if (clearingPrice < 0.0001) {
            // Values under 0.0001 count as unset. For example, a floor of 2.0 gives a clearing
            // price of 2.0 × 0.8 = 1.6.
            clearingPrice = request.floor * 0.8
        }

        val settings = CAS.settings
        if (settings.debugMode) {
            Log.println(
                Log.DEBUG, "CAS.AI",
                "$logTag: Won notice \$" + ServiceManager.formatForPrice.format(request.floor) +
                        ", clearing price \$" + ServiceManager.formatForPrice.format(clearingPrice) +
                        " from " + AdNetwork.getDisplayName(networkId)
            )
        }
        val winAuctionUrl = response.createWinNoticeUrl(clearingPrice)
        if (winAuctionUrl != null) {
            // The win notice is sent without waiting for a result, since no response listener is
            // given.
            HttpRequestTask(buildRequest(winAuctionUrl), null).execute()
        }

        request.handleRequest(mainRequest)

        // A copy of the bid request carries the markup. The billing task is attached to it as the
        // cas_billing parameter and is not executed here.
        val billingRequest = request.copy()
        billingRequest.bidResponse = getBidResponse()

        val billingUrl = response.createBillingUrl(clearingPrice)
        if (billingUrl != null) {
            if (settings.debugMode) {
                Log.println(Log.VERBOSE, "CAS.AI", "$logTag: Create billing url: $billingUrl")
            }
            billingRequest.setParameter(
                "cas_billing",
                HttpRequestTask(buildRequest(billingUrl), null)
            )
        }
        // Results of the copy's load go to the main request. After the load starts, the job is
        // cancelled and the copy is passed to the handler with 10000.
        billingRequest.setLoadCallback(mainRequest)
        billingRequest.startLoad()
        billingRequest.cancelJob()

        CASHandler.post(10000, billingRequest)

        // Resetting at the end means a later win or loss notice finds no bid.
        resetBid()
    }

    override fun loadAdContent(builder: MediationLoadAdBuilder, clearingPrice: Double, networkId: Int) {
        // Only a higher clearing price replaces the stored one and its network. For example, a
        // stored 1.0 with an incoming 0.8 keeps 1.0 and the earlier network id.
        if (this.clearingPrice < clearingPrice) {
            this.clearingPrice = clearingPrice
            this.networkId = networkId
        }
        sendWinNotice(builder.build() as AdLoadRequest)
    }

    override fun noticeLoss(cause: Int, clearingPrice: Double, networkId: Int) {
        // Without a bid there is nothing to report, so repeat loss notices do nothing once
        // resetBid has run.
        val response = bidResponse ?: return
        if (isClosed()) {
            if (CAS.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "$logTag: Operation Notice Loss not applied")
            }
            return
        }

        if (CAS.settings.debugMode) {
            Log.println(
                Log.DEBUG, "CAS.AI",
                "$logTag: Loss notice reason $cause, won ${AdNetwork.getDisplayName(networkId)}:\$" +
                        ServiceManager.formatForPrice.format(clearingPrice)
            )
        }

        val notice = response.createLossNoticeUrl(cause, clearingPrice)
        if (notice != null) {
            HttpRequestTask(buildRequest(notice), null).execute()
        }

        resetBid()
    }

    private fun fetchBid(owner: NetworkBidAd) {
        try {
            owner.requestBid(owner.endpoint)
        } catch (e: Throwable) {
            owner.request.onAdLoadFailure(
                owner.request,
                ExceptionAdError("Fetch bid failed", e)
            )
        }
    }

    companion object {
        /**
         * Returns an unbuilt builder that carries the protocol version and SDK user-agent headers.
         * The device user-agent and country headers are added only when they are known.
         */
        fun buildRequest(url: String): Request.Builder {
            val request = Request.Builder().url(url)
            request.header("x-openrtb-version", "2.5")
            request.header("User-Agent", "CAS/" + CAS.getSDKVersion())
            Session.deviceInfo.userAgent?.let {
                request.addHeader("X-Device-User-Agent", it)
            }
            Session.geoInfo.countryCode?.let {
                request.addHeader("X-Country-Code", it)
            }
            return request
        }
    }
}
