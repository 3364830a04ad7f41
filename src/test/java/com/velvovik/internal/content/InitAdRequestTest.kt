package com.velvovik.internal.content

import android.app.Activity
import android.content.ActivityNotFoundException
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import com.monetrix.adsdk.Monetrix
import com.unity3d.ads.UnityAds
import com.velvovik.adapters.MonetrixAdapter
import com.velvovik.adapters.UnityAdapter
import com.velvovik.internal.AppSettings
import com.velvovik.internal.mediation.MediationDefaults
import com.velvovik.internal.mediation.MediationUnitInfo
import com.velvovik.internal.services.ServiceManager
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.sdk.AdFormat
import com.velvovik.test.InitRecorder
import com.velvovik.test.Recorder
import com.velvovik.test.ScriptedAdapter
import com.velvovik.test.advance
import com.velvovik.test.await
import com.velvovik.test.resetLibrary
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InitAdRequestTest {

    @Before
    fun setUp() {
        // Without this, adapters cached by source id would keep the status and error of an earlier
        // test, and the repeat-init checks would see stale results.
        resetLibrary()
    }

    /**
     * Puts AppSettings built from a providers JSON array on the main adapter for casId. The
     * Monetrix and Unity adapters take their app id from here.
     */
    private fun mainSettings(casId: String, providers: String) {
        ServiceManager.getAdapter(RuntimeEnvironment.getApplication(), casId).settings =
            AppSettings(JSONObject("""{"providers":$providers}"""))
    }

    /**
     * requestInit returns null once an adapter's init has ended, as the repeat calls below show.
     * The !! therefore assumes a fresh adapter.
     */
    private fun init(adapter: MediationAdapterBase, sourceId: Int = 32, net: String = "Scripted"): InitRecorder {
        ServiceManager.bindContext(RuntimeEnvironment.getApplication())
        val recorder = InitRecorder()
        MediationDefaults.requestInit(adapter, recorder, "init", sourceId, net)!!.buildAndInit()
        return recorder
    }

    @Test
    fun monetrixTakesItsAppIdFromTheMainSettingsAndAppliesPrivacy() {
        // The traced mapping is: taggedForChildren true gives childFlag true, userConsent false
        // gives gdprFlag false, and optOutSaleUS true gives ccpaFlag false.
        CAS.settings.taggedForChildren = true
        CAS.settings.userConsent = false
        CAS.settings.optOutSaleUS = true
        mainSettings("init", """[{"net":"Monetrix","settings":{"appid":"app-1"}}]""")
        val adapter = ServiceManager.adapters.getAdapter(34, null) as MonetrixAdapter
        val recorder = init(adapter, 34, "Monetrix")
        await { recorder.events.isNotEmpty() }
        assertEquals(listOf("success"), recorder.events)
        assertEquals("app-1", adapter.appID)
        assertTrue(Monetrix.isInitialized())
        assertEquals(true, Monetrix.childFlag)
        assertEquals(false, Monetrix.gdprFlag)
        assertEquals(false, Monetrix.ccpaFlag)

        // A second request on a finished adapter builds nothing. It hands the stored result
        // straight to the new callback.
        val again = InitRecorder()
        assertNull(MediationDefaults.requestInit(adapter, again, "init", 34, "Monetrix"))
        assertEquals(listOf("success"), again.events)
    }

    @Test
    fun monetrixWithoutAppIdFailsWithCode10AndKeepsTheError() {
        // With no main settings there is no appid, so init fails with 10 before any privacy flag
        // is set, and childFlag stays null.
        val adapter = ServiceManager.adapters.getAdapter(34, null)
        val recorder = init(adapter, 34, "Monetrix")
        await { recorder.events.isNotEmpty() }
        assertEquals(listOf("failure 10"), recorder.events)
        assertEquals(null, Monetrix.childFlag)
        val again = InitRecorder()
        assertNull(MediationDefaults.requestInit(adapter, again, "init", 34, "Monetrix"))
        assertEquals(listOf("failure 10"), again.events)
    }

    @Test
    fun internalAndConnectionErrorsAreClearedLater() {
        // Each pair maps an error code to the delay after which adapter.error is cleared. Code 0
        // clears at 30000 ms: at 9000 it is still set, and after 21000 more it is null. Code 8
        // clears at 10000 ms. Code 10 is marked -1 and keeps its error. The status stays 1 in
        // every case.
        for ((code, delay) in listOf(0 to 30000L, 8 to 10000L, 10 to -1L)) {
            val adapter = ScriptedAdapter { it.onFailure(AdError(code)) }
            val recorder = init(adapter)
            await { recorder.events.isNotEmpty() }
            assertEquals(listOf("failure $code"), recorder.events)
            advance(9000)
            assertNotNull(adapter.error)
            advance(delay - 9000)
            assertEquals(if (delay > 0) null else code, adapter.error?.code)
            assertEquals(1, adapter.status)
        }
    }

    @Test
    fun timeoutTellsTheAdapterAndKeepsTheError() {
        // The answer never calls back, so only the init timer can end this init.
        val adapter = ScriptedAdapter {}
        val recorder = init(adapter)
        advance(0)
        // At 9000 ms the init is still running (status 10). By 10000 ms it has failed with code 2
        // and called onInitializeTimeout once, and unlike codes 0 and 8 that error is still there
        // 60000 ms later.
        advance(9000)
        assertEquals(10, adapter.status)
        advance(1000)
        assertEquals(listOf("failure 2"), recorder.events)
        assertEquals(1, adapter.timeouts)
        advance(60000)
        assertEquals(2, adapter.error?.code)
    }

    @Test
    fun verifyErrorAndMissingSdkFailWithCode10() {
        // A non-null verifyError turns an onSuccess into a failure that carries that message.
        val unverified = ScriptedAdapter { it.onSuccess() }.apply { verify = "Bad config" }
        // A NoClassDefFoundError thrown from initAds becomes code 10 with the message "SDK Not
        // Found".
        val missing = ScriptedAdapter { throw NoClassDefFoundError("sdk") }
        val first = init(unverified)
        val second = init(missing)
        await { first.events.isNotEmpty() && second.events.isNotEmpty() }
        assertEquals("Bad config", first.error?.message)
        assertEquals(10, second.error?.code)
        assertEquals("SDK Not Found", second.error?.message)
    }

    @Test
    fun laterAnswersAreOnlyLogged() {
        // Only the first answer reaches the callback. A second failure does not replace the error,
        // and a failure after success leaves status 2 and no error.
        val failedTwice = ScriptedAdapter {
            it.onFailure(AdError(10, "first"))
            it.onFailure(AdError(3))
        }
        val failedAfterSuccess = ScriptedAdapter {
            it.onSuccess()
            it.onFailure(AdError(0))
        }
        val first = init(failedTwice)
        val second = init(failedAfterSuccess)
        await { first.events.isNotEmpty() && second.events.isNotEmpty() }
        assertEquals(listOf("failure 10"), first.events)
        assertEquals("first", failedTwice.error?.message)
        assertEquals(listOf("success"), second.events)
        assertEquals(2, failedAfterSuccess.status)
        assertNull(failedAfterSuccess.error)
    }

    @Test
    fun adapterStillNotInitializedAfterSuccessEndsWithNotInitialized() {
        // Calling onSuccess while isInitialized() is still false ends the init as failure 7.
        val adapter = ScriptedAdapter { it.onSuccess() }.apply { reportsInitialized = false }
        val recorder = init(adapter)
        await { recorder.events.isNotEmpty() }
        assertEquals(listOf("failure 7"), recorder.events)
    }

    @Test
    fun initWithoutActivityWaitsForOne() {
        // Throwing ActivityNotFoundException postpones the init instead of failing it. Nothing is
        // reported after 5000 ms, and creating an activity reruns initAds to success.
        val adapter = ScriptedAdapter {
            if (ServiceManager.activity == null) throw ActivityNotFoundException()
            it.onSuccess()
        }
        val recorder = init(adapter)
        advance(5000)
        assertEquals(emptyList<String>(), recorder.events)
        Robolectric.buildActivity(Activity::class.java).setup()
        await { recorder.events.isNotEmpty() }
        assertEquals(listOf("success"), recorder.events)
    }

    @Test
    fun legacyAdapterEndsItsInitWithOnInitialized() {
        // Unity is source 4 and reads its app id from GameID.
        mainSettings("init", """[{"net":"Unity","settings":{"GameID":"g1"}}]""")
        val unity = ServiceManager.adapters.getAdapter(4, null) as UnityAdapter
        val recorder = init(unity, 4, "Unity")
        await { recorder.events.isNotEmpty() }
        assertEquals(listOf("success"), recorder.events)
        assertEquals("g1", unity.appID)
        assertTrue(UnityAds.isInitialized)

        @Suppress("DEPRECATION")
        val failing = ScriptedAdapter { onInitialized("boom", 0) }
        val failure = init(failing)
        await { failure.events.isNotEmpty() }
        assertEquals(listOf("failure 7"), failure.events)
        assertEquals("boom", failure.error?.message)
    }

    @Test
    fun loadsArrivingDuringInitJoinItAndGoOn() {
        ServiceManager.bindContext(RuntimeEnvironment.getApplication())
        // The unit info carries its own appid, so Monetrix can initialize without any main
        // settings.
        val info = MediationUnitInfo(34, "Monetrix", "", """{"appid":"app-2","inter_id":"p1"}""")
        val adapter = ServiceManager.adapters.getAdapter(34, null)
        val recorders = List(2) { Recorder() }
        // Both interstitial loads meet an uninitialized adapter. They share one init, which is
        // already running (status 10) right after the loop, and each loads once it succeeds.
        for (recorder in recorders) {
            MediationDefaults.createContent(AdFormat.INTERSTITIAL, "join").apply {
                this.info = info
                this.adapter = adapter
                setLoadCallback(recorder)
                startLoad()
            }
        }
        assertEquals(10, adapter.status)
        await { recorders.all { it.events.isNotEmpty() } }
        assertEquals(listOf("loaded"), recorders[0].events)
        assertEquals(listOf("loaded"), recorders[1].events)
        assertEquals("p1", recorders[1].ad?.unitId)

        // An init failure of an initialized main adapter goes on to the load: here the plan,
        // which finds the format disabled.
        mainSettings("join", "[]")
        // Status 2 is the value a finished successful init leaves, so the main adapter counts as
        // initialized here.
        val main = ServiceManager["join"]!!.apply { status = 2 }
        val recorder = Recorder()
        MediationDefaults.createContent(AdFormat.INTERSTITIAL, "join").apply {
            this.info = MediationDefaults.mainSource
            this.adapter = main
            setLoadCallback(recorder)
            onInitAdFailure(AdError(0))
        }
        await { recorder.events.isNotEmpty() }
        assertEquals(listOf("failed 10"), recorder.events)
    }
}
