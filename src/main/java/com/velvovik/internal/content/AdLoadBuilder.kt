/*
 * Builds one mediation ad-unit request and can start loading it. The first constructor creates
 * fresh content for a format and CAS id, and the second works on a copy of an existing request.
 * Each setter changes that single request and returns the builder, so calls can be chained. The
 * format-specific setters cast the request to a native or banner request. Loading depends on the
 * adapter, which setSourceId sets. With no adapter, the main source is resolved later through
 * CASHandler. With the not-initialized stub, the load fails at once. Otherwise the request loads
 * through the adapter.
 */
package com.velvovik.internal.content

import android.content.Context
import android.util.Log
import com.velvovik.internal.content.banner.BannerAdRequest
import com.velvovik.internal.content.nativead.NativeAdRequest
import com.velvovik.internal.impl.StubAdapter
import com.velvovik.internal.mediation.MediationDefaults
import com.velvovik.internal.mediation.MediationUnitInfo
import com.velvovik.internal.services.ServiceManager
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.api.MediationAdSignalCallback
import com.velvovik.mediation.api.MediationLoadAdBuilder
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdSize

class AdLoadBuilder : MediationLoadAdBuilder {

    constructor(format: AdFormat, casId: String) {
        request = MediationDefaults.createContent(format, casId)
    }

    constructor(sourceRequest: MediationAdUnitRequest) {
        // The copy keeps the builder's edits off the source request; a request that is not an
        // AdLoadRequest throws ClassCastException here.
        request = (sourceRequest as AdLoadRequest).copy()
    }

    val request: AdLoadRequest

    override fun build(): MediationAdUnitRequest {
        return request
    }

    override fun buildAndCollectSignals(callback: MediationAdSignalCallback) {
        val adapter = request.adapter
        // A missing adapter and the stub both fail signal collection, whereas buildAndLoadAd
        // treats a missing adapter as a reason to fall back to the main source.
        if (adapter == null || adapter === StubAdapter.notInitialized) {
            callback.onSignalAdFailure(AdError.NOT_INITIALIZED)
        } else {
            request.collectSignals(adapter, callback)
        }
    }

    override fun buildAndLoadAd(context: Context?): MediationAdUnitRequest {
        // When the stored load callback is gone, the elvis branch logs an error and returns the
        // request unloaded, and no callback hears about it.
        return buildAndLoadAd(context, request.getLoadCallback() ?: return run {
            Log.println(
                Log.ERROR,
                "CAS.AI",
                request.logTag + ": Load ad called but listener is disposed from memory."
            )
            request
        })
    }

    /**
     * Like setAdSize and setVideoMuted, this throws ClassCastException when the request is not of
     * the matching format subtype.
     */
    override fun setAdChoicesPlacement(placement: Int): MediationLoadAdBuilder {
        (request as NativeAdRequest).adChoicesPlacement = placement
        return this
    }

    override fun setAdSize(value: AdSize): MediationLoadAdBuilder {
        (request as BannerAdRequest).setSize(value)
        return this
    }

    override fun setBidResponse(value: String?): MediationLoadAdBuilder {
        request.bidResponse = value
        return this
    }

    override fun setCallback(callback: MediationAdLoadCallback): MediationLoadAdBuilder {
        request.setLoadCallback(callback)
        return this
    }

    override fun setFloor(value: Double): MediationLoadAdBuilder {
        request.floor = value
        return this
    }

    override fun setParameter(key: String, value: Any?): MediationLoadAdBuilder {
        request.setParameter(key, value)
        return this
    }

    override fun setSourceId(sourceId: Int): MediationLoadAdBuilder {
        // A network without an adapter gives the not-initialized stub, so a load or a signal
        // request through it fails at once with NOT_INITIALIZED.
        request.adapter = ServiceManager.adapters.getAdapter(sourceId, null)
        request.info = MediationUnitInfo(sourceId, AdNetwork.getAdapterName(sourceId))
        return this
    }

    override fun setUnitId(key: String, value: String): MediationLoadAdBuilder {
        // For example, if format.field were "f", key "id" would be stored as "f_id", and for MREC
        // also as "f_idmrec".
        val dataKey = request.format.field + '_' + key
        request.setParameter(dataKey, value)
        if (request.format == AdFormat.MREC) {
            request.setParameter(dataKey + "mrec", value)
        }
        return this
    }

    override fun setUnitId(value: String): MediationLoadAdBuilder {
        request.unitId = value
        return this
    }

    override fun setVideoMuted(value: Boolean): MediationLoadAdBuilder {
        (request as NativeAdRequest).videoMuted = value
        return this
    }

    override fun buildAndLoadAd(
        context: Context?,
        callback: MediationAdLoadCallback
    ): MediationAdUnitRequest {
        // The context is bound before the branches, so even the immediate stub failure binds it.
        ServiceManager.bindContext(context)
        val adapter = request.adapter
        if (adapter == null) {
            // With no source chosen yet, the load is deferred to CASHandler, which calls
            // startLoad.
            CASHandler.post {
                startLoad(this, context, callback)
            }
        } else if (adapter === StubAdapter.notInitialized) {
            callback.onAdLoadFailure(request, AdError.NOT_INITIALIZED)
        } else {
            request.loadWithAdapter(adapter, callback)
        }

        return request
    }

    companion object {
        private fun startLoad(
            builder: AdLoadBuilder,
            context: Context?,
            callback: MediationAdLoadCallback
        ) {
            val request = builder.request
            // The adapter is checked again because setSourceId may have set it before this posted
            // task ran; only the fallback path marks the request as bid-only.
            if (request.adapter == null) {
                request.info = MediationDefaults.mainSource
                request.adapter = ServiceManager.getAdapter(context, request.casId)
                request.setParameter("cas_mediation_bid_only", true)
            }
            request.setLoadCallback(callback)
            request.startLoad()
        }
    }
}
