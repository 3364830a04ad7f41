/*
 * Marker types for a running adapter load. The subtype picks the thread: loadAd runs on the IO
 * thread and loadAdUI on the main thread.
 */
package com.velvovik.mediation.core

/**
 * A running ad load of an adapter.
 */
interface MediationAdLoader

/** A loader run on the IO thread. */
interface MediationAdLoaderWork : MediationAdLoader {
    fun loadAd(request: MediationAdUnitRequest)
}

/** A loader run on the main thread. */
interface MediationAdLoaderUI : MediationAdLoader {
    fun loadAdUI(request: MediationAdUnitRequest)
}
