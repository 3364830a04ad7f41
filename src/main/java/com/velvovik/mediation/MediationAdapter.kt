/*
 * Base for legacy network adapters, with hooks for a pre-init check, settings preparation and init
 * timeout; the init result arrives as a posted action.
 */
package com.velvovik.mediation

import com.cleversolutions.ads.AdError
import com.velvovik.internal.threads.PostedAction

/**
 * A network adapter of the legacy path: it loads through agents and ends its init with
 * [onInitialized].
 */
abstract class MediationAdapter : ObsoleteMediationAdapter() {
    /** A message that stops the init with code 10, null when the adapter is ready to init. */
    open val verifyError: String?
        get() = null

    open fun prepareSettings(info: MediationInfo) {}

    open fun onInitializeTimeout() {}

    /** Action 37 ends the bound init request: its arg is the AdError, or null on success. */
    override fun doAction(action: PostedAction) {
        // Other action ids are ignored here, so an override that skips super never ends the init
        // this way.
        if (action.id == 37) {
            val error = action.arg as AdError?
            if (error == null) initRequest.onSuccess() else initRequest.onFailure(error)
        }
    }
}
