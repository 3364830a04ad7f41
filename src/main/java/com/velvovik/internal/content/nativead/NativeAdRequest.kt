/*
 * Native request base that adds native-only options to a load request: the AdChoices placement, 0
 * by default, and video muting, off by default.
 */
package com.velvovik.internal.content.nativead

import com.velvovik.internal.content.AdLoadRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.sdk.AdFormat

/**
 * The request of a native ad; the ad view requests extend it, since a native unit may serve them.
 */
internal abstract class NativeAdRequest(format: AdFormat, casId: String) : AdLoadRequest(format, casId),
    MediationNativeAdRequest {
    override var adChoicesPlacement = 0
    override var videoMuted = false
}
