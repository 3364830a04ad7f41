/*
 * An init request carrying the app id, the configurations of each unit and the privacy state.
 */
package com.velvovik.mediation.core

import com.cleversolutions.ads.AdError
import com.velvovik.mediation.MediationUserPrivacy

/**
 * The request to initialize an adapter.
 */
interface MediationInitAdRequest : MediationAdInitRequest {
    val appID: String

    /** The network parameters of the source's units. */
    val configurations: Iterable<MediationParameters>

    val privacy: MediationUserPrivacy

    /** The app id, or null after failing the request when there is none. */
    fun requireAppID(): String? {
        // An empty id fails the request with code 10 and returns null, so callers must stop on
        // null.
        if (appID.isNotEmpty()) return appID
        onFailure(AdError(10, "App ID not set"))
        return null
    }
}
