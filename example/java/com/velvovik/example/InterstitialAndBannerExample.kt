/*
 * Runs two loads end to end under Robolectric, with each load reporting to a Printer. The test
 * polls the Printer's done flag through runUntil while the main looper runs the queued callbacks.
 * The interstitial is shown only when its load returned a MediationScreenAd. The banner view is
 * placed and clicked only when a MediationBannerAd came back; otherwise the test returns early.
 * Each wait after a load first clears done, because the load itself already set it.
 */
package com.velvovik.example

import android.app.Activity
import android.os.Looper
import com.cleversolutions.ads.AdError
import com.velvovik.internal.content.AdLoadBuilder
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdCallback
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.sdk.AdFormat
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * An app with the settings `demo.json`: it loads an interstitial through the main adapter and shows
 * it, then loads a Unity banner and places its view, printing what each callback brings.
 */
@RunWith(RobolectricTestRunner::class)
class InterstitialAndBannerExample {

    /**
     * Serves as both the load and the show callback for one ad. done turns true on a load result,
     * a click or a dismissal, the events that end a wait. ad holds the loaded ad and stays null
     * after a failure.
     */
    private class Printer(private val name: String) : MediationAdLoadCallback, MediationAdCallback {
        var ad: MediationAd? = null
        var done = false

        override fun getLogTag() = name

        override fun onAdLoadBegin(request: MediationAdUnitRequest, loader: MediationAdLoader?) {}

        override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
            println("$name loaded: ${ad.sourceName} unit '${ad.unitId}' at $${ad.costPerMille}")
            this.ad = ad
            done = true
        }

        override fun onAdLoadFailure(request: MediationAdUnitRequest, error: AdError) {
            println("$name failed: ${error.code} ${error.message}")
            done = true
        }

        override fun onAdShowed(ad: MediationAd) = println("$name shown")
        override fun onAdImpression(ad: MediationAd) = println("$name impression")
        override fun onAdClicked(ad: MediationAd) {
            println("$name clicked")
            done = true
        }
        override fun onUserEarnedReward(ad: MediationAd) = println("$name reward")
        override fun onAdFailedToShow(ad: MediationAd, error: AdError) = println("$name show failed: ${error.message}")
        override fun onAdDismissed(ad: MediationAd) {
            println("$name dismissed")
            done = true
        }
    }

    /** Lets the main thread run the callbacks until [done]. */
    private fun runUntil(done: () -> Boolean) {
        // Caps every wait at ten seconds, so a callback that never comes ends the wait instead of
        // hanging the test. The looper is idled once per pass, with a 10 ms pause between passes.
        val end = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        val interstitial = Printer("Interstitial")
        AdLoadBuilder(AdFormat.INTERSTITIAL, "demo").buildAndLoadAd(activity, interstitial)
        runUntil { interstitial.done }
        // A failed load leaves ad null, and a loaded ad of another kind fails the safe cast;
        // either way the show is skipped.
        val screenAd = interstitial.ad as? MediationScreenAd
        if (screenAd != null) {
            interstitial.done = false
            screenAd.show(activity, interstitial)
            runUntil { interstitial.done }
        }

        val banner = Printer("Banner")
        AdLoadBuilder(AdFormat.BANNER, "demo").setSourceId(4).setUnitId("banner_home")
            .buildAndLoadAd(activity, banner)
        runUntil { banner.done }
        val bannerAd = banner.ad as? MediationBannerAd ?: return
        // The banner's show events reach the Printer only once it is the ad's callback, and done
        // is cleared so the wait below lasts until the click or the timeout.
        bannerAd.callback = banner
        banner.done = false
        activity.setContentView(bannerAd.view)
        bannerAd.view?.performClick()
        runUntil { banner.done }
        // Runs whether the wait ended by a click or by the ten-second limit.
        bannerAd.destroy()
    }
}
