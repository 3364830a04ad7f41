/*
 * Each answer is read from CAS.settings when accessed; hasConsent ignores networkId and gives
 * every network the same answer.
 */
package com.velvovik.mediation

import com.cleversolutions.ads.android.CAS

/**
 * The privacy answers the app gave in [CAS.settings]; null where it gave none.
 */
class MediationUserPrivacy {
    val isAppliesCOPPA: Boolean?
        get() = CAS.settings.taggedForChildren

    val isOptOutSaleUS: Boolean?
        get() = CAS.settings.optOutSaleUS

    @Suppress("UNUSED_PARAMETER")
    fun hasConsent(networkId: Int): Boolean? = CAS.settings.userConsent
}
