/*
 * Provides a legacy adapter whose initAds runs a test-supplied lambda, plus an InitRecorder that
 * turns init outcomes into strings. The adapter's knobs let a test fake a verify error, count
 * timeouts, or report not-initialized after success.
 */
package com.velvovik.test

import com.cleversolutions.ads.AdError
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.api.MediationInitAdCallback
import com.velvovik.mediation.core.MediationInitAdRequest

/** A legacy adapter whose init does what the test says. */
class ScriptedAdapter(private val answer: ScriptedAdapter.(MediationInitAdRequest) -> Unit) : MediationAdapter() {
    var verify: String? = null
    var timeouts = 0
    var reportsInitialized = true

    override val verifyError: String?
        get() = verify

    override fun getSDKVersion() = "1"

    /**
     * The lambda runs with the adapter as receiver, so it can call adapter methods such as
     * onInitialized directly.
     */
    override fun initAds(request: MediationInitAdRequest) = answer(request)

    override fun onInitializeTimeout() {
        timeouts++
    }

    /**
     * Both the test knob and the base adapter must report initialized.
     */
    override fun isInitialized() = reportsInitialized && super.isInitialized()
}

/** Records the end of an init. */
class InitRecorder : MediationInitAdCallback {
    val events = ArrayList<String>()
    var error: AdError? = null

    override fun onInitAdSuccess() {
        events += "success"
    }

    /**
     * Only the latest error is kept, while events keeps every call in order.
     */
    override fun onInitAdFailure(error: AdError) {
        this.error = error
        events += "failure ${error.code}"
    }
}
