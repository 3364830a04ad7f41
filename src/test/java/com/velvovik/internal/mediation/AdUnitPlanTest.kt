/*
 * Tests how the main adapter's settings become a per-format plan of ad units and how loaders run
 * that plan. initMain runs the main init for a casId (source 33) and waits, and the casIds "plan",
 * "missing" and "broken" decide the settings and outcome. setUp resets the library and creates an
 * activity, which the loads are given. Loads go through AdLoader, AdLoadBuilder or a plan
 * directly, and report to a Recorder whose events and ad are asserted.
 */
package com.velvovik.internal.mediation

import android.app.Activity
import com.cleversolutions.ads.AdSize
import com.velvovik.internal.RemoteData
import com.velvovik.internal.content.AdLoadBuilder
import com.velvovik.internal.content.AdLoader
import com.velvovik.internal.content.banner.BannerAdRequest
import com.velvovik.internal.services.ServiceManager
import com.velvovik.sdk.AdFormat
import com.velvovik.test.InitRecorder
import com.velvovik.test.Recorder
import com.velvovik.test.await
import com.velvovik.test.resetLibrary
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdUnitPlanTest {
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        resetLibrary()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    private fun initMain(casId: String): InitRecorder {
        val recorder = InitRecorder()
        // requestInit may return null for an adapter whose init already ended, hence the safe
        // call.
        MediationDefaults.requestInit(ServiceManager.getAdapter(activity, casId), recorder, casId, 33, "Main")
            ?.buildAndInit()
        await { recorder.events.isNotEmpty() }
        return recorder
    }

    @Test
    fun mainInitReadsTheSettingsAndStartsTheProviders() {
        assertEquals(listOf("success"), initMain("plan").events)
        // Finishing the main init for "plan" yields five providers and starts the Monetrix (34)
        // and Unity (4) adapters itself. Monetrix gets the appid "app".
        assertEquals(5, ServiceManager["plan"]!!.settings!!.providers.size)
        await { ServiceManager.adapters.getAdapter(34, null).isInitialized() }
        await { ServiceManager.adapters.getAdapter(4, null).isInitialized() }
        assertEquals("app", ServiceManager.adapters.getAdapter(34, null).appID)

        // The "missing" and "broken" casIds both end the main init with code 10.
        assertEquals(10, initMain("missing").error!!.code)
        assertEquals(10, initMain("broken").error!!.code)
    }

    @Test
    fun unitsAreBuiltFromTheFloorsInPriceOrder() {
        initMain("plan")
        val settings = ServiceManager["plan"]!!.settings!!
        // Remote data and floors become a plan. For interstitial it is a single Waterfall ordered
        // high, mid, low by price, with resumeIndex -1.
        val plan = AdUnitBuilder.buildAdUnits(
            AdFormat.INTERSTITIAL, "plan",
            settings.getRemoteData(AdFormat.INTERSTITIAL), settings.getFloors(AdFormat.INTERSTITIAL)
        )!!
        val waterfall = plan.groups.single() as Waterfall
        assertEquals(listOf("high", "mid", "low"), waterfall.units.map { it.info.label })
        assertEquals(-1, waterfall.resumeIndex)
        val data = settings.getRemoteData(AdFormat.INTERSTITIAL)
        // With 1 in the third RemoteData position instead, exactly one unit of source 13 is in the
        // waterfall.
        val priced = AdUnitBuilder.buildAdUnits(
            AdFormat.INTERSTITIAL, "plan", RemoteData(true, data.sources, 1, data.formatFlags), settings.getFloors(AdFormat.INTERSTITIAL)
        )!!.groups.single() as Waterfall
        assertEquals(1, priced.units.count { it.info.sourceId == 13 })
        // No plan is built for app open, nor for native when it is given interstitial data.
        assertNull(AdUnitBuilder.buildAdUnits(AdFormat.APP_OPEN, "plan", settings.getRemoteData(AdFormat.APP_OPEN), null))
        assertNull(AdUnitBuilder.buildAdUnits(AdFormat.NATIVE, "plan", settings.getRemoteData(AdFormat.INTERSTITIAL), null))
        val banner = AdUnitBuilder.buildAdUnits(
            AdFormat.BANNER, "plan", settings.getRemoteData(AdFormat.BANNER), settings.getFloors(AdFormat.BANNER)
        )!!.groups.single() as Waterfall
        // The banner waterfall has only mid then high, and it starts with resumeIndex 0.
        assertEquals(listOf("mid", "high"), banner.units.map { it.info.label })
        assertEquals(0, banner.resumeIndex)
    }

    @Test
    fun theNextUnitWinsWhenTheBestFailsAndAnExhaustedPlanFails() {
        val recorder = Recorder()
        // No initMain runs first, so the loader triggers the main init itself, and
        // restartAfterInit ends false. The winner is "mid" at 2.0 CPM after the best unit fails.
        val loader = AdLoader(AdFormat.INTERSTITIAL, "plan", recorder)
        loader.load(activity)
        await { recorder.events.isNotEmpty() }
        assertEquals(listOf("loaded"), recorder.events)
        assertEquals(false, loader.restartAfterInit)
        assertEquals(2.0, recorder.ad!!.costPerMille, 0.0)
        assertEquals("mid", recorder.ad!!.unitId)

        val rewarded = Recorder()
        AdLoader(AdFormat.REWARDED, "plan", rewarded).load(activity)
        val disabled = Recorder()
        AdLoader(AdFormat.APP_OPEN, "plan", disabled).load(activity)
        await { rewarded.events.isNotEmpty() && disabled.events.isNotEmpty() }
        // Rewarded exhausts every unit and fails with 3. App open is disabled and fails with 10.
        assertEquals(listOf("failed 3"), rewarded.events)
        assertEquals(listOf("failed 10"), disabled.events)
    }

    @Test
    fun loadersOfAFormatRunOneAtATime() {
        initMain("plan")
        val first = Recorder()
        val second = Recorder()
        // The second loader of the same format waits for the first. Each still gets its own ad.
        AdLoader(AdFormat.INTERSTITIAL, "plan", first).load(activity)
        AdLoader(AdFormat.INTERSTITIAL, "plan", second).load(activity)
        await { second.events.isNotEmpty() }
        assertEquals(listOf("loaded"), first.events)
        assertEquals(listOf("loaded"), second.events)
        assertNotSame(first.ad, second.ad)

        val failing = List(2) { Recorder() }
        failing.forEach { AdLoader(AdFormat.REWARDED, "plan", it).load(activity) }
        await { failing.all { it.events.isNotEmpty() } }
        assertEquals(listOf("failed 3"), failing[1].events)
        // The second rewarded loader receives the very same AdError instance as the first.
        assertSame(failing[0].error, failing[1].error)
    }

    @Test
    fun loadersThatMeetBeforeTheMainInitEachGetTheirAd() {
        val recorders = List(2) { Recorder() }
        recorders.forEach { AdLoader(AdFormat.INTERSTITIAL, "plan", it).load(activity) }
        await { recorders.all { it.events.isNotEmpty() } }
        recorders.forEach { assertEquals(listOf("loaded"), it.events) }
        assertNotSame(recorders[0].ad, recorders[1].ad)
    }

    @Test
    fun bidOnlyLoadOfAPlanWithoutBidsFindsNoFill() {
        val recorder = Recorder()
        // A load built through AdLoadBuilder of a plan with no bids reports no fill (3).
        AdLoadBuilder(AdFormat.INTERSTITIAL, "plan").buildAndLoadAd(activity, recorder)
        await { recorder.events.isNotEmpty() }
        assertEquals(listOf("failed 3"), recorder.events)
    }

    @Test
    fun waterfallReusesFittingAdsAndResumesAPostponedPass() {
        initMain("plan")
        val main = ServiceManager["plan"]!!
        val settings = main.settings!!
        val plan = AdUnitBuilder.buildAdUnits(
            AdFormat.BANNER, "plan", settings.getRemoteData(AdFormat.BANNER), settings.getFloors(AdFormat.BANNER)
        )!!
        val waterfall = plan.groups.single() as Waterfall
        // Runs plan.load directly with a banner request of the given size and waits for its
        // result.
        fun load(size: AdSize): Recorder {
            val recorder = Recorder()
            val request = MediationDefaults.createContent(AdFormat.BANNER, "plan") as BannerAdRequest
            request.setSize(size)
            request.setLoadCallback(recorder)
            plan.load(request)
            await { recorder.events.isNotEmpty() }
            return recorder
        }
        val first = load(AdSize.BANNER)
        assertEquals("b-mid", first.ad!!.unitId)
        val cached = waterfall.units[0]
        // Handing the loaded ad back to unit 0 caches it, and the next BANNER load returns that
        // same object. The cache is filled again before the LEADERBOARD load, which does not reuse
        // it and loads a fresh ad from the same unit.
        cached.onAdLoadSuccess(cached.request, first.ad!!)
        await { cached.isAdCached() }
        assertSame(first.ad, load(AdSize.BANNER).ad)
        cached.onAdLoadSuccess(cached.request, first.ad!!)
        await { cached.isAdCached() }
        val resized = load(AdSize.LEADERBOARD)
        assertNotSame(first.ad, resized.ad)
        assertEquals("b-mid", resized.ad!!.unitId)

        // With the context cleared, the waterfall stops at index 0 without reporting. Binding the
        // context again resumes the pass and loads b-mid.
        ServiceManager.javaClass.getDeclaredField("context").apply { isAccessible = true }.set(null, null)
        val postponed = Recorder()
        val request = MediationDefaults.createContent(AdFormat.BANNER, "plan")
        request.setLoadCallback(postponed)
        plan.load(request)
        await { waterfall.index == 0 }
        assertEquals(emptyList<String>(), postponed.events)
        ServiceManager.bindContext(RuntimeEnvironment.getApplication())
        await { postponed.events.isNotEmpty() }
        assertEquals("b-mid", postponed.ad!!.unitId)

        // With resumeIndex 1 and an ad cached on unit 1, the next load returns that cached ad.
        waterfall.resumeIndex = 1
        val next = waterfall.units[1]
        next.onAdLoadSuccess(next.request, first.ad!!)
        await { next.isAdCached() }
        assertSame(first.ad, load(AdSize.BANNER).ad)
    }
}
