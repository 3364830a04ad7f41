/*
 * Describes a bid an adapter returns: its format, creative, expiry and response markup. When it
 * wins, loadAdContent loads it with the clearing price and network id. When it loses, noticeLoss
 * reports a cause instead.
 */
package com.velvovik.mediation.core

import com.velvovik.mediation.api.MediationLoadAdBuilder
import com.velvovik.sdk.AdFormat

/**
 * A bid: its price and markup, and the content it loads once it wins.
 */
interface MediationAdBid : MediationAd {
    val format: AdFormat
    val creativeId: String?
    val isExpired: Boolean
    var extras: MediationParameters?

    fun getBidResponse(): String?

    fun getExpiresCallback(): MediationAdExpiresCallback?

    fun setExpiresCallback(callback: MediationAdExpiresCallback?)

    /** Loads the won content through [builder]'s request. */
    fun loadAdContent(builder: MediationLoadAdBuilder, clearingPrice: Double, networkId: Int)

    fun noticeLoss(cause: Int, clearingPrice: Double, networkId: Int)
}
