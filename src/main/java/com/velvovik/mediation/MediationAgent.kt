/*
 * Base for legacy ads that connects network events to the load request and the show callback.
 * loadAdUI stores the request and calls requestAd, the subclass reports onAdLoaded or
 * onAdFailedToLoad, and after show the event methods forward to the callback. Work that needs the
 * main thread goes through requestMainThread, showAd and destroyMainThread, all posted through
 * CASHandler.main.
 */
package com.velvovik.mediation

import android.app.Activity
import android.content.ActivityNotFoundException
import com.cleversolutions.ads.AdError
import com.velvovik.internal.services.ServiceManager
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdCallback
import com.velvovik.mediation.core.MediationAdLoaderUI
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.sdk.base.CASHandler

/**
 * An ad of the legacy adapter path: it loads its placement through [requestAd] and reports the
 * network's events.
 */
abstract class MediationAgent(private var placementId: String) : MediationAdBase(33, placementId),
    MediationAdLoaderUI, MediationScreenAd {

    var creativeIdentifier: String? = null
    /**
     * Held from loadAdUI until the first load result and then cleared, so only the first success
     * or failure reaches the request.
     */
    private var loadRequest: MediationAdUnitRequest? = null
    private var waitForPayments = false

    fun getPlacementId(): String = placementId

    /** The impression is reported by [onAdRevenuePaid] instead of [onAdShown]. */
    fun setWaitForPayments(value: Boolean) {
        waitForPayments = value
    }

    /** 0 standard, 1 leaderboard, 2 medium rectangle, 3 other: the size of the requested view. */
    fun getSizeId(): Int = (loadRequest as? MediationBannerAdRequest)?.adSizeId ?: 0

    /** An agent made without a placement loads the request's unit id. */
    override fun loadAdUI(request: MediationAdUnitRequest) {
        loadRequest = request
        // The unit id permanently replaces an empty placement, so later loads keep it.
        if (placementId.isEmpty()) placementId = request.unitId
        requestAd()
    }

    abstract fun requestAd()

    /** Runs [onRequestMainThread] on the main thread; what it throws fails the load. */
    fun requestMainThread() {
        CASHandler.main {
            try {
                onRequestMainThread()
            } catch (e: ActivityNotFoundException) {
                // findActivity throws this when no Activity is known; both failures report code 0.
                onAdFailedToLoad("Required context (Activity) not found", 0)
            } catch (e: Throwable) {
                onAdFailedToLoad(e.toString(), 0)
            }
        }
    }

    open fun onRequestMainThread() {}

    open fun showAd(activity: Activity?) {}

    override fun show(activity: Activity, callback: MediationAdCallback) {
        // The callback is stored before the show is posted, so events raised by showAd reach it.
        this.callback = callback
        CASHandler.main { showAd(activity) }
    }

    /**
     * This is the last resumed Activity that ServiceManager recorded.
     */
    fun findActivity(): Activity = ServiceManager.activity ?: throw ActivityNotFoundException()

    override fun destroy() {
        // The base drops the callback first, so events raised while disposing reach no one.
        super.destroy()
        disposeAd()
    }

    open fun disposeAd() {}

    fun destroyMainThread(target: Any?) {
        // A null target posts nothing.
        if (target != null) CASHandler.main { onDestroyMainThread(target) }
    }

    open fun onDestroyMainThread(target: Any) {}

    fun onAdLoaded() {
        loadRequest?.onSuccess(this)
        loadRequest = null
    }

    fun onAdFailedToLoad(code: Int) {
        onAdFailedToLoad(null, code)
    }

    fun onAdFailedToLoad(message: String?, code: Int) {
        loadRequest?.onFailure(AdError(code, message))
        loadRequest = null
    }

    fun onAdShown() {
        callback?.onAdShowed(this)
        // With waitForPayments set, the impression waits for onAdRevenuePaid, so only one of the
        // two methods reports it.
        if (!waitForPayments) callback?.onAdImpression(this)
    }

    fun onAdRevenuePaid() {
        if (waitForPayments) callback?.onAdImpression(this)
    }

    fun onAdClicked() {
        callback?.onAdClicked(this)
    }

    fun onAdCompleted() {
        callback?.onUserEarnedReward(this)
    }

    fun onAdClosed() {
        callback?.onAdDismissed(this)
    }

    /** An Error is a network failure (code 8), anything else an internal one. */
    fun onAdFailedToShow(error: Throwable) {
        // Example: an OutOfMemoryError gives code 8 with its message, and an IllegalStateException
        // gives code 0.
        onAdFailedToShow(AdError(if (error is Error) 8 else 0, error.message))
    }
}
