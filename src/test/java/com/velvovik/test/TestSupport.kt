/*
 * Provides helpers that run queued work on the main looper and the CASHandler looper under
 * Robolectric, move the shadow clock, clear the library's private static state by reflection, and
 * record load and show callbacks as strings. Tests call resetLibrary first, then start work and
 * use await to poll for a result or advance to fire timers.
 */
package com.velvovik.test

import android.os.Looper
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import com.monetrix.adsdk.Monetrix
import com.unity3d.ads.UnityAds
import com.velvovik.internal.services.ServiceManager
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdCallback
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.base.CASHandler
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** Runs the main and the library's looper until [done], failing after a few seconds. */
fun await(done: () -> Boolean) {
    // Both loopers are idled on every round because work posted on one can post more to the other.
    // Polling repeats every 5 ms until done() holds, failing once 5000 ms have passed.
    val end = System.currentTimeMillis() + 5000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(CASHandler.handler.looper).idle()
        if (done()) return
        if (System.currentTimeMillis() > end) fail("Timed out")
        Thread.sleep(5)
    }
}

/** Moves the clock on by [ms] and runs what became due. */
fun advance(ms: Long) {
    // Only the shadow clock moves, and idling then runs the tasks whose time has come on both
    // loopers.
    ShadowSystemClock.advanceBy(Duration.ofMillis(ms))
    shadowOf(Looper.getMainLooper()).idle()
    shadowOf(CASHandler.handler.looper).idle()
}

/** Forgets the adapters, main adapters and context of earlier tests, and the SDK stand-ins' state. */
fun resetLibrary() {
    // Reflection is needed because these fields are private.
    fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }
    (field(ServiceManager::class.java, "mainAdapters").get(null) as MutableMap<*, *>).clear()
    (field(ServiceManager.Adapters::class.java, "created").get(ServiceManager.adapters) as MutableMap<*, *>).clear()
    field(ServiceManager::class.java, "context").set(null, null)
    field(ServiceManager::class.java, "activityRef").set(null, null)
    Monetrix.reset()
    UnityAds.reset()
    CAS.settings.taggedForChildren = null
    CAS.settings.userConsent = null
    CAS.settings.optOutSaleUS = null
}

/** Records what a load and a show report. */
class Recorder : MediationAdLoadCallback, MediationAdCallback {
    /**
     * Events are kept in arrival order, while ad and error hold only the latest load result.
     */
    val events = ArrayList<String>()
    var ad: MediationAd? = null
    var error: AdError? = null

    override fun getLogTag() = "Test"

    override fun onAdLoadBegin(request: MediationAdUnitRequest, loader: MediationAdLoader?) {}

    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        this.ad = ad
        events += "loaded"
    }

    override fun onAdLoadFailure(request: MediationAdUnitRequest, error: AdError) {
        this.error = error
        events += "failed ${error.code}"
    }

    override fun onAdShowed(ad: MediationAd) { events += "shown" }
    override fun onAdDismissed(ad: MediationAd) { events += "dismissed" }
    override fun onAdFailedToShow(ad: MediationAd, error: AdError) { events += "show failed ${error.code}" }
    override fun onAdClicked(ad: MediationAd) { events += "clicked" }
    override fun onUserEarnedReward(ad: MediationAd) { events += "reward" }
    override fun onAdImpression(ad: MediationAd) { events += "impression" }
}
