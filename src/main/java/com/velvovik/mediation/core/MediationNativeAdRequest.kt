/*
 * A native request with its choices placement and its video mute setting.
 */
package com.velvovik.mediation.core

/**
 * The request of a native ad.
 */
interface MediationNativeAdRequest : MediationAdUnitRequest {
    val adChoicesPlacement: Int
    val videoMuted: Boolean
}
