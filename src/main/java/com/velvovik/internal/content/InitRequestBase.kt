/*
 * Holds what every request of a casId shares: source info, lazily created parameters, timing and a
 * label. The request itself is the Runnable posted as its timeout job, so running it fails the
 * request with TIMEOUT. Any other failure cancels that pending job, and subclasses reach this
 * through super.onFailure.
 */
package com.velvovik.internal.content

import android.content.ActivityNotFoundException
import android.content.Context
import android.util.Log
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import com.velvovik.internal.services.ServiceManager
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.MediationUserPrivacy
import com.velvovik.mediation.core.MediationAdRequest
import com.velvovik.sdk.base.CASHandler

/**
 * The base of the library's requests for one casId: the unit [info], the request parameters and a
 * timeout job. Posting the request arms its timeout; running it fails the request with TIMEOUT.
 */
abstract class InitRequestBase(val casId: String) : Runnable, MediationAdRequest, DebugUnit {
    var info: MediationInfo? = null
    var params: MediationParams? = null
    var startTime = 0L
    var signalTime = 0L
    var label = ""

    override val context: Context
        get() = ServiceManager.context ?: throw ActivityNotFoundException()

    val privacy: MediationUserPrivacy
        get() = MediationUserPrivacy()

    override fun getParameter(key: String): Any? = params?.getParameter(key)

    fun setParameter(key: String, value: Any?) {
        (params ?: MediationParams(null).also { params = it }).setParameter(key, value)
    }

    override fun run() {
        onFailure(AdError.TIMEOUT)
    }

    fun cancelJob() {
        CASHandler.cancel(this)
    }

    override fun onFailure(error: AdError) {
        // A TIMEOUT failure comes from this job itself, so only other codes cancel it. For
        // example, NO_FILL cancels the job and TIMEOUT does not.
        if (error.code != 2) cancelJob()
        if (CAS.settings.debugMode) {
            Log.println(Log.DEBUG, "CAS.AI", "$logTag: Failed: $error")
        }
    }
}
