/*
 * Tracks one network unit through a load. The plan's request goes to the network with this entry
 * as its callback, results land in state, currentAd and errorCode, and then the attached group
 * hears of them through onUnitFinished. Results are applied through CASHandler.runOrPost, the same
 * route MainAdAdapter uses to start a plan. An entry without a group keeps its results but
 * notifies no one.
 */
package com.velvovik.internal.mediation

import com.cleversolutions.ads.AdError
import com.velvovik.internal.content.AdLoadRequest
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.base.CASHandler

/**
 * One ad unit of a plan: its [request] to one network and the ad it loaded. It is the load
 * callback of its request and reports each result to its group.
 */
internal open class AdUnitEntry(
    @JvmField val request: AdLoadRequest,
    @JvmField val info: MediationInfo
) : MediationAdLoadCallback {

    /** 0 idle, 10 loading, 1 failed with [errorCode]. */
    var state = 0
    var agent: MediationAd? = null
    var currentAd: MediationAd? = null
    var loader: MediationAdLoader? = null
    var pendingLoad: MediationAdLoader? = null
    var errorCode = 0
    var group: AdUnitGroup? = null

    fun attach(group: AdUnitGroup) {
        this.group = group
    }

    /**
     * With no group the tag reads "Unlinked > " followed by the identifier.
     */
    override fun getLogTag(): String = (group?.logTag ?: "Unlinked") + " > " + info.identifier

    open fun isAdCached(): Boolean = currentAd != null

    /**
     * An entry counts as closed until attach gives it a group.
     */
    fun isClosed(): Boolean = group == null

    /** A unit whose network adapter is missing or failed is passed over. */
    fun shouldSkip(): Boolean = request.adapter.let { it == null || it.error != null }

    /**
     * After a success both fields hold the same ad; currentAd is preferred.
     */
    fun findAgent(): MediationAd? = currentAd ?: agent

    fun setError(error: AdError) {
        errorCode = error.code
        state = 1
    }

    open fun reset() {
        // reset destroys the held ad, which is why AdUnitPlan clears the winner's currentAd after
        // handing it over.
        currentAd?.let { if (it !== this) it.destroy() }
        currentAd = null
        agent = null
        state = 0
        resetBid()
    }

    open fun resetBid() {}

    override fun onAdLoadBegin(request: MediationAdUnitRequest, loader: MediationAdLoader?) {
        // The loader is only kept here; the result still arrives through the success or failure
        // callback.
        pendingLoad = loader
    }

    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        CASHandler.runOrPost {
            currentAd = ad
            agent = ad
            // Success resets state to 0 but leaves the errorCode of an earlier failure in place.
            state = 0
            group?.onUnitFinished(this, false)
        }
    }

    override fun onAdLoadFailure(request: MediationAdUnitRequest, error: AdError) {
        CASHandler.runOrPost {
            setError(error)
            group?.onUnitFinished(this, false)
        }
    }
}
