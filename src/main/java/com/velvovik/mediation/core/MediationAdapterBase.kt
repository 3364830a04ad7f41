/*
 * Holds an adapter's init state and the defaults of every optional feature. Subclasses must give
 * the SDK version and initAds. Every loadAd they do not override throws through notSupported,
 * while collectSignals fails its request instead.
 */
package com.velvovik.mediation.core

import android.app.Activity
import com.cleversolutions.ads.AdError
import com.velvovik.internal.content.InitAdRequest
import com.velvovik.internal.mediation.MediationDefaults
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.MediationUserPrivacy

/**
 * The base of every network adapter: its init state and the ad loads it supports.
 */
abstract class MediationAdapterBase : DebugUnit {
    /** 0 not initialized, 10 in progress, 2 initialized, 1 failed with [error]. */
    var status = 0
    var error: AdError? = null
    var biddingMode = false
    /**
     * While this is set, initRequest returns it. Otherwise every read of initRequest builds a new
     * detached request, so two reads never give the same object.
     */
    internal var initRequestInternal: InitAdRequest? = null
    private var appIdValue = ""

    /** The running init request, or a detached one once it has ended. */
    val initRequest: MediationInitAdRequest
        get() = initRequestInternal ?: InitAdRequest(this, MediationDefaults.casId, 33, null)

    open val appID: String
        get() = appIdValue

    fun setAppID(value: String) {
        appIdValue = value
    }

    override fun getLogTag(): String = javaClass.simpleName

    /**
     * Status 10, still initializing, and status 1, failed, both count as not initialized.
     */
    open fun isInitialized(): Boolean = status == 2

    abstract fun getSDKVersion(): String

    open fun getAdapterVersion(): String = ""

    open fun getActivityClass(): Class<out Activity>? = null

    /** The format bits the adapter bids for; 0x400 marks bidding support. */
    open fun supportBidding(): Int = 0

    open fun isWaterfallAllowedWithBidding(): Boolean = true

    abstract fun initAds(request: MediationInitAdRequest)

    open fun onUserPrivacyChanged(privacy: MediationUserPrivacy) {}

    /**
     * Fails at once with code 10, so the caller always gets an answer unless a subclass overrides
     * this.
     */
    open fun collectSignals(request: MediationAdSignalRequest) {
        request.onFailure(AdError(10, "Signals not supported"))
    }

    open fun migrateToMediation(sourceId: Int) {}

    open fun connectToOwnMediation(info: MediationInfo) {}

    /**
     * Throws instead of failing the request, so an unsupported format reaches the caller as an
     * exception.
     */
    open fun loadAd(request: MediationBannerAdRequest): MediationAdLoader = notSupported(request)

    open fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader = notSupported(request)

    open fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader = notSupported(request)

    open fun loadAd(request: MediationAppOpenAdRequest): MediationAdLoader = notSupported(request)

    open fun loadAd(request: MediationNativeAdRequest): MediationAdLoader = notSupported(request)

    /**
     * Its Nothing return type lets every loadAd default use it as the loader. A banner load on
     * YSOAdapter gives the message Banner not supported by YSOAdapter.
     */
    protected fun notSupported(request: MediationAdUnitRequest): Nothing =
        throw UnsupportedOperationException("${request.format.label} not supported by $logTag")
}
