/*
 * Tests single-network loads built with AdLoadBuilder. Each network is initialized from settings
 * under casId ld, then loaded with a floor of 1.5 and shown. The Recorder's event list is compared
 * with the expected sequence. Further tests cover unit id lookup keys, a source with no adapter,
 * and what a request does with callbacks that arrive after its first result.
 */
package com.velvovik.internal.content

import android.app.Activity
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.unity3d.ads.UnityAds
import com.unity3d.services.banners.BannerView
import com.velvovik.adapters.unity.UInterstitialAgent
import com.velvovik.internal.AppSettings
import com.velvovik.internal.mediation.MediationDefaults
import com.velvovik.internal.mediation.MediationUnitInfo
import com.velvovik.internal.services.ServiceManager
import com.velvovik.mediation.api.MediationAdSignalCallback
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.sdk.AdFormat
import com.velvovik.test.InitRecorder
import com.velvovik.test.Recorder
import com.velvovik.test.await
import com.velvovik.test.resetLibrary
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdLoadBuilderTest {
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        resetLibrary()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /** Initializes the network [sourceId] with the unit settings of the main settings of "ld". */
    private fun initNetwork(sourceId: Int, net: String, settings: String) {
        // The settings hold one provider, so init sees only that network's unit settings.
        ServiceManager.getAdapter(activity, "ld").settings =
            AppSettings(JSONObject("""{"providers":[{"net":"$net","settings":$settings}]}"""))
        val recorder = InitRecorder()
        // requestInit may return null; the !! turns that into a test failure.
        MediationDefaults.requestInit(ServiceManager.adapters.getAdapter(sourceId, null), recorder, "ld", sourceId, net)!!
            .buildAndInit()
        await { recorder.events.isNotEmpty() }
        assertEquals(listOf("success"), recorder.events)
    }

    private fun load(format: AdFormat, sourceId: Int, unitId: String, size: AdSize? = null): Recorder {
        val recorder = Recorder()
        // Every load uses floor 1.5, which a plain Monetrix interstitial reports as its price.
        AdLoadBuilder(format, "ld").setSourceId(sourceId).setUnitId(unitId).setFloor(1.5)
            .apply { if (size != null) setAdSize(size) }
            .buildAndLoadAd(activity, recorder)
        // Returns after the first event, whether a load or a failure.
        await { recorder.events.isNotEmpty() }
        return recorder
    }

    private fun show(recorder: Recorder, last: String) {
        (recorder.ad as MediationScreenAd).show(activity, recorder)
        // Waits for the event that ends the show, since show callbacks arrive asynchronously.
        await { recorder.events.last() == last }
    }

    @Test
    fun monetrixLoadsAndShowsEachFormat() {
        initNetwork(34, "Monetrix", """{"appid":"app"}""")
        val inter = load(AdFormat.INTERSTITIAL, 34, "inter1")
        assertEquals(1.5, inter.ad!!.costPerMille, 0.0)
        assertEquals(2, inter.ad!!.revenuePrecision)
        assertEquals("Monetrix", inter.ad!!.sourceName)
        // A full show gives shown, impression and dismissed, in that order.
        show(inter, "dismissed")
        assertEquals(listOf("loaded", "shown", "impression", "dismissed"), inter.events)
        // Showing the same ad a second time fails with code 0.
        show(inter, "show failed 0")

        val reward = load(AdFormat.REWARDED, 34, "reward1")
        show(reward, "dismissed")
        // Rewarded adds reward before the dismissal.
        assertEquals(listOf("loaded", "shown", "impression", "reward", "dismissed"), reward.events)

        val banner = load(AdFormat.BANNER, 34, "banner1")
        // The loaded banner reports shown and impression to this callback, then clicked after a
        // performed click.
        val view = (banner.ad as MediationBannerAd).apply { callback = banner }.view!!
        activity.setContentView(view)
        view.performClick()
        await { "clicked" in banner.events }
        assertEquals(listOf("loaded", "shown", "impression", "clicked"), banner.events)

        // Unit id nofill ends with no fill, code 3.
        assertEquals(listOf("failed 3"), load(AdFormat.INTERSTITIAL, 34, "nofill").events)
        // A 400 by 400 size fails with code 0.
        assertEquals(0, load(AdFormat.BANNER, 34, "banner2", AdSize(400, 400)).error!!.code)
        // inter_rtb is priced at 1 plus its length 9 modulo 10, which is 10, not the floor.
        assertEquals(1.0 + "inter_rtb".length % 10, load(AdFormat.INTERSTITIAL, 34, "inter_rtb").ad!!.costPerMille, 0.0)
    }

    @Test
    fun unityLoadsThroughLegacyAgentsAndShows() {
        initNetwork(4, "Unity", """{"GameID":"g"}""")
        val inter = load(AdFormat.INTERSTITIAL, 4, "video")
        // The legacy agent itself is the ad, and it carries source 4.
        assertTrue(inter.ad is UInterstitialAgent)
        assertEquals(4, inter.ad!!.sourceId)
        show(inter, "dismissed")
        // This interstitial reports reward as well, before the dismissal.
        assertEquals(listOf("loaded", "shown", "impression", "reward", "dismissed"), inter.events)

        assertEquals(listOf("failed 3"), load(AdFormat.REWARDED, 4, "nofill").events)
        // An empty unit id fails with code 10, the same code a missing unit id key gives.
        assertEquals(10, load(AdFormat.INTERSTITIAL, 4, "").error!!.code)
        // After the network SDK is reset, a load fails with its Not initialized message.
        UnityAds.reset()
        assertEquals("Not initialized", load(AdFormat.INTERSTITIAL, 4, "video").error!!.message)
    }

    @Test
    fun unityShowRules() {
        initNetwork(4, "Unity", """{"GameID":"g"}""")
        val recorder = load(AdFormat.INTERSTITIAL, 4, "video")
        val agent = recorder.ad as UInterstitialAgent
        agent.callback = recorder
        // Events from loading are cleared, and the callbacks below are called directly on the
        // agent, so only the show rules are under test.
        recorder.events.clear()
        // The agent gets eight callbacks but records four events. A skipped completion becomes a
        // dismissal without reward, the connection failure reports code 8, one later failure
        // reports code 0, and the click passes through.
        agent.onUnityAdsShowComplete("video", UnityAds.UnityAdsShowCompletionState.SKIPPED)
        agent.onUnityAdsShowFailure("video", UnityAds.UnityAdsShowError.NO_CONNECTION, "offline")
        agent.onUnityAdsShowFailure("video", UnityAds.UnityAdsShowError.TIMEOUT, "slow")
        agent.onUnityAdsShowFailure("video", UnityAds.UnityAdsShowError.INTERNAL_ERROR, "bug")
        agent.onUnityAdsShowFailure("video", UnityAds.UnityAdsShowError.NOT_READY, "Show Invocation Timeout")
        agent.onUnityAdsShowFailure("other", UnityAds.UnityAdsShowError.NOT_READY, "not ours")
        agent.onUnityAdsShowFailure("video", UnityAds.UnityAdsShowError.NOT_READY, "not ready")
        agent.onUnityAdsShowClick("video")
        assertEquals(listOf("dismissed", "show failed 8", "show failed 0", "clicked"), recorder.events)
    }

    @Test
    fun unityBannerViewIsSizedReportsAndIsDestroyed() {
        initNetwork(4, "Unity", """{"GameID":"g"}""")
        // An MREC gives a view 300 wide and 250 high.
        val recorder = load(AdFormat.BANNER, 4, "banner", AdSize.MEDIUM_RECTANGLE)
        val ad = recorder.ad as MediationBannerAd
        ad.callback = recorder
        val view = ad.view as BannerView
        assertEquals(300, view.size.width)
        assertEquals(250, view.size.height)
        activity.setContentView(view)
        view.performClick()
        await { "clicked" in recorder.events }
        // Unlike the source 34 banner, this one has no shown event.
        assertEquals(listOf("loaded", "impression", "clicked"), recorder.events)
        // A leaderboard is 90 high, while a 320 by 60 size gets the standard height of 50.
        assertEquals(90, (load(AdFormat.BANNER, 4, "b", AdSize.LEADERBOARD).ad as MediationBannerAd).view!!.let { (it as BannerView).size.height })
        assertEquals(50, (load(AdFormat.BANNER, 4, "b", AdSize(320, 60)).ad as MediationBannerAd).view!!.let { (it as BannerView).size.height })
        // After destroy the ad no longer has a view.
        ad.destroy()
        assertNull(ad.view)
        assertEquals(listOf("failed 3"), load(AdFormat.BANNER, 4, "nofill").events)
    }

    @Test
    fun startLoadRequiresAUnitIdOfTheSourcesKeys() {
        val recorder = Recorder()
        // A content request wired by hand, with source info settings, the source 34 adapter and
        // the recorder.
        MediationDefaults.createContent(AdFormat.INTERSTITIAL, "ld").apply {
            info = MediationUnitInfo(0, "AdMob", "", """{"inter_zone":"z"}""")
            adapter = ServiceManager.adapters.getAdapter(34, null)
            setLoadCallback(recorder)
            // Fails with code 10, since no inter_zone parameter is set on the request yet.
            startLoad()
            setParameter("inter_zone", "z")
            // The key is the format field, an underscore and the key, so zone reads inter_zone.
            assertEquals("z", getUnitId("zone", false, false))
            // Attached again because a failure drops the load callback, as the last test shows.
            setLoadCallback(recorder)
            // With reportError, a missing key fails with code 10 and a message built from the
            // format label and the key.
            assertNull(getUnitId("other", true, false))
        }
        assertEquals(listOf("failed 10", "failed 10"), recorder.events)
        assertEquals("Required Interstitial Unit Id not set for key 'other'", recorder.error!!.message)

        val mrec = MediationDefaults.createContent(AdFormat.MREC, "ld")
        // MREC shares the banner field, so with isMrec the key id is looked up as banner_id
        // followed by mrec.
        AdLoadBuilder(mrec).setUnitId("id", "m")
        mrec.setParameter("banner_idmrec", "mm")
        assertEquals("mm", mrec.getUnitId("id", false, true))
        // A unitId that is set takes precedence over the parameter.
        mrec.unitId = "u"
        assertEquals("u", mrec.getUnitId("id", false, true))
    }

    @Test
    fun networkWithoutAdapterFailsAtOnce() {
        val recorder = Recorder()
        // Source 0 has no adapter, so both the load and the signals request fail synchronously
        // with code 7, in call order.
        AdLoadBuilder(AdFormat.INTERSTITIAL, "ld").setSourceId(0).buildAndLoadAd(activity, recorder)
        AdLoadBuilder(AdFormat.INTERSTITIAL, "ld").setSourceId(0).buildAndCollectSignals(object : MediationAdSignalCallback {
            override fun onSignalAdSuccess(signalData: String) {}

            override fun onSignalAdFailure(error: AdError) {
                recorder.events += "signals failed ${error.code}"
            }
        })
        assertEquals(listOf("failed 7", "signals failed 7"), recorder.events)
    }

    @Test
    fun onlyTimeoutKeepsTheLoadCallbackAndLateAdsAreDestroyed() {
        val recorder = Recorder()
        val request = MediationDefaults.createContent(AdFormat.INTERSTITIAL, "ld")
        request.setLoadCallback(recorder)
        // A timeout fails with code 2 but keeps the callback. The late success is therefore still
        // delivered, and the no fill after it is dropped.
        request.onAdLoadFailure(request, AdError.TIMEOUT)
        val ad = object : MediationAdBase(34, "") {
            var destroyed = false
            override fun destroy() {
                destroyed = true
            }
        }
        request.onAdLoadSuccess(request, ad)
        request.onAdLoadFailure(request, AdError.NO_FILL)
        assertEquals(listOf("failed 2", "loaded"), recorder.events)

        request.setLoadCallback(recorder)
        // A no fill, code 3, drops the callback. The success that follows is not delivered, and
        // its ad is destroyed asynchronously.
        request.onAdLoadFailure(request, AdError.NO_FILL)
        request.onAdLoadSuccess(request, ad)
        await { ad.destroyed }
        assertEquals(listOf("failed 2", "loaded", "failed 3"), recorder.events)
    }
}
