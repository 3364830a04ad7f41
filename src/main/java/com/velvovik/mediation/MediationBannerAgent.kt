/*
 * Legacy agent for view ads: every subclass must expose its ad view, which may be null.
 */
package com.velvovik.mediation

import android.view.View
import com.velvovik.mediation.core.MediationBannerAd

/**
 * An ad view of the legacy adapter path.
 */
abstract class MediationBannerAgent(placementId: String) : MediationAgent(placementId), MediationBannerAd {
    abstract override val view: View?
}
