/*
 * Holds shared mediation defaults and two factories. createContent picks the request class from
 * the format: ad views and native get BannerAdRequest, and every other format gets
 * ScreenAdRequest. requestInit returns a new InitAdRequest only when the adapter is not
 * initialized, is not in progress (status 10) and has no error. In each other case it either
 * answers the callback at once or queues it, and returns null.
 */
package com.velvovik.internal.mediation

import com.velvovik.internal.content.AdLoadRequest
import com.velvovik.internal.content.InitAdRequest
import com.velvovik.internal.content.banner.BannerAdRequest
import com.velvovik.internal.content.screen.ScreenAdRequest
import com.velvovik.internal.lastpagead.LastPageAdManager
import com.velvovik.mediation.api.MediationInitAdCallback
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.LastPageAdContent

internal object MediationDefaults {

    @JvmField
    var casId: String = ""

    @JvmField
    val mainSource = MediationUnitInfo(33, "Main")

    /**
     * Shares id 33 with mainSource but has an empty label, and getEmptySource returns this same
     * instance on every call.
     */
    private val emptySource = MediationUnitInfo(33, "")

    fun getEmptySource(): MediationUnitInfo {
        return emptySource
    }

    @JvmField
    var lastPageContent: LastPageAdContent? = null

    var lastPageAdManager: LastPageAdManager? = null

    fun createContent(format: AdFormat, casId: String): AdLoadRequest {
        return if (format.isAdView || format == AdFormat.NATIVE)
            BannerAdRequest(format, casId)
        else
            ScreenAdRequest(format, casId)
    }

    fun requestInit(
        adapter: MediationAdapterBase,
        callback: MediationInitAdCallback?,
        casId: String,
        sourceId: Int,
        net: String?
    ): InitAdRequest? {
        // The checks run in order: initialized, then in progress, then error. So an adapter with
        // status 10 and an error queues the callback instead of failing it.
        if (adapter.isInitialized()) {
            callback?.onInitAdSuccess()
            return null
        }
        // Initialization is in progress
        if (adapter.status == 10) {
            if (callback != null) {
                // The callback is added only when a request is in progress, so nothing is queued
                // if that request is null.
                adapter.initRequestInternal?.callbacks?.add(callback)
            }
            return null
        }
        val error = adapter.error
        if (error != null) {
            callback?.onInitAdFailure(error)
            return null
        }
        // The returned request already holds the callback when one was given.
        val initAdRequest =
            InitAdRequest(adapter, casId, sourceId, net)
        if (callback != null) {
            initAdRequest.callbacks.add(callback)
        }
        return initAdRequest
    }
}
