/*
 * Chainable builder for one unit request, where every setter returns the builder. build returns
 * the request without loading it, while both buildAndLoadAd forms load it and return it, one of
 * them taking its callback as an argument. buildAndCollectSignals asks for bid signals instead of
 * an ad.
 */
package com.velvovik.mediation.api

import android.content.Context
import com.cleversolutions.ads.AdSize
import com.velvovik.mediation.core.MediationAdUnitRequest

/**
 * Builds an ad request and starts its load or its signal collection.
 */
interface MediationLoadAdBuilder {
    fun setSourceId(sourceId: Int): MediationLoadAdBuilder

    fun setUnitId(value: String): MediationLoadAdBuilder

    fun setUnitId(key: String, value: String): MediationLoadAdBuilder

    fun setParameter(key: String, value: Any?): MediationLoadAdBuilder

    fun setFloor(value: Double): MediationLoadAdBuilder

    fun setBidResponse(value: String?): MediationLoadAdBuilder

    fun setAdSize(value: AdSize): MediationLoadAdBuilder

    fun setAdChoicesPlacement(placement: Int): MediationLoadAdBuilder

    fun setVideoMuted(value: Boolean): MediationLoadAdBuilder

    fun setCallback(callback: MediationAdLoadCallback): MediationLoadAdBuilder

    fun build(): MediationAdUnitRequest

    fun buildAndLoadAd(context: Context?): MediationAdUnitRequest

    fun buildAndLoadAd(context: Context?, callback: MediationAdLoadCallback): MediationAdUnitRequest

    fun buildAndCollectSignals(callback: MediationAdSignalCallback)
}
