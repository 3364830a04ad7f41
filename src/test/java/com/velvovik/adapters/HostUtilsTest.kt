/*
 * Tests host-side helpers. It checks CASCustomAdapter's versions and init, the mediation info that
 * BigoUtils and ChartboostUtils attach to requests, and how each helper maps its network's errors
 * to AdError values. The mediation info tests share one rule: a request's own parameter wins, and
 * every other request gets one shared object.
 */
package com.velvovik.adapters

import org.robolectric.RuntimeEnvironment
import com.chartboost.sdk.Mediation
import com.chartboost.sdk.events.CacheError
import com.chartboost.sdk.events.ShowError
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import com.ironsource.adapters.custom.cas.CASCustomAdapter
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.unity3d.mediation.LevelPlay
import com.velvovik.adapters.bigo.BigoUtils
import com.velvovik.adapters.bigo.BigoUtils.getMediationExt
import com.velvovik.adapters.bigo.BigoUtils.toAdError
import com.velvovik.adapters.chartboost.ChartboostUtils.getMediation
import com.velvovik.adapters.chartboost.ChartboostUtils.toAdError
import com.velvovik.internal.mediation.MediationDefaults
import com.velvovik.sdk.AdFormat
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HostUtilsTest {

    @Test
    fun levelPlayHostInitializesTheCustomAdapter() {
        val adapter = CASCustomAdapter()
        assertEquals("9.3.0.1", adapter.getAdapterVersion())
        // The network SDK version this adapter reports is the library's own.
        assertEquals(CAS.getSDKVersion(), adapter.getNetworkSDKVersion())
        assertFalse(adapter.isUsingActivityBeforeImpression(LevelPlay.AdFormat.INTERSTITIAL))
        var successes = 0
        val listener = object : NetworkInitializationListener {
            override fun onInitSuccess() {
                successes++
            }

            override fun onInitFailed(errorCode: Int, message: String) = fail(message)
        }
        // Init runs twice, the second time without a listener. The listener must see exactly one
        // success and never a failure.
        adapter.init(AdData(emptyMap()), RuntimeEnvironment.getApplication(), listener)
        adapter.init(AdData(emptyMap()), RuntimeEnvironment.getApplication(), null)
        assertEquals(1, successes)
    }

    @Test
    fun bigoMediationExtIsTheRequestsOwnOrTheCachedOne() {
        val request = MediationDefaults.createContent(AdFormat.INTERSTITIAL, "c")
        // A request with no mediation_ext parameter gets the shared string. Its JSON names the
        // mediation cas and carries the library's SDK version.
        val built = request.getMediationExt()
        val json = JSONObject(built)
        assertEquals("cas", json.getString("mediationName"))
        assertEquals(CAS.getSDKVersion(), json.getString("mediationVersion"))
        // assertSame requires that a request of another format gets the very same string object,
        // not an equal copy.
        assertSame(built, MediationDefaults.createContent(AdFormat.BANNER, "c").getMediationExt())
        // A request's own mediation_ext replaces the shared string for that request only.
        request.setParameter("mediation_ext", "own")
        assertEquals("own", request.getMediationExt())
        // Calling the extension inside with(BigoUtils) reaches the same function and still returns
        // the shared object.
        assertSame(built, with(BigoUtils) { MediationDefaults.createContent(AdFormat.BANNER, "c").getMediationExt() })
    }

    @Test
    fun bigoErrorsMapToAdErrors() {
        // Builds a network error whose message is m followed by the code, so a message that passes
        // through can be checked.
        fun map(code: Int) = sg.bigo.ads.api.AdError(code, "m$code").toAdError()
        assertSame(AdError.NO_CONNECTION, map(1003))
        assertSame(AdError.NO_FILL, map(1004))
        assertSame(AdError.NO_CONNECTION, map(1011))
        assertSame(AdError.NO_CONNECTION, map(1025))
        assertSame(AdError.EXPIRED, map(2000))
        assertSame(AdError.REACHED_CAP, map(1017))
        // Each of these codes maps to a new error with code 10 that keeps the network's message.
        for (code in intArrayOf(1001, 1002, 1007, 1013, 1014, 1015, 1016, 1019, 1100)) {
            assertEquals(10, map(code).code)
            assertEquals("m$code", map(code).message)
        }
        // A code in no list maps to code 0 and still keeps the message.
        assertEquals(0, map(5).code)
        assertEquals("m5", map(5).message)
    }

    @Test
    fun chartboostMediationAndErrors() {
        val request = MediationDefaults.createContent(AdFormat.INTERSTITIAL, "c")
        // The shared object is named CAS and carries this library's SDK version.
        val shared = request.getMediation()
        assertEquals("CAS", shared.name)
        assertEquals(CAS.getSDKVersion(), shared.libraryVersion)
        val own = Mediation("own", "1", "2")
        // An object stored under cas_mediation_obj is returned by identity, and only for this
        // request.
        request.setParameter("cas_mediation_obj", own)
        assertSame(own, request.getMediation())
        assertSame(shared, MediationDefaults.createContent(AdFormat.BANNER, "c").getMediation())

        fun cache(code: CacheError.Code, e: Exception? = null) = CacheError(code, e).toAdError()
        assertSame(AdError.NO_CONNECTION, cache(CacheError.Code.INTERNET_UNAVAILABLE))
        assertSame(AdError.NO_CONNECTION, cache(CacheError.Code.NETWORK_FAILURE))
        assertSame(AdError.NO_FILL, cache(CacheError.Code.NO_AD_FOUND))
        assertEquals("Disabled format", cache(CacheError.Code.BANNER_DISABLED).message)
        assertSame(AdError.NOT_INITIALIZED, cache(CacheError.Code.SESSION_NOT_STARTED))
        // Without an exception, an INTERNAL cache error gets a fixed message. With an exception,
        // that exception's message is used.
        assertEquals("Current country not supported", cache(CacheError.Code.INTERNAL).message)
        assertEquals("why", cache(CacheError.Code.INTERNAL, Exception("why")).message)
        // A code with no mapping falls back to the code name and the exception, here null, joined
        // by a space.
        assertEquals("ASSET_DOWNLOAD_FAILURE null", cache(CacheError.Code.ASSET_DOWNLOAD_FAILURE).message)

        fun show(code: ShowError.Code) = ShowError(code, null).toAdError()
        assertSame(AdError.NO_CONNECTION, show(ShowError.Code.INTERNET_UNAVAILABLE))
        assertSame(AdError.NOT_INITIALIZED, show(ShowError.Code.SESSION_NOT_STARTED))
        assertSame(AdError.NOT_READY, show(ShowError.Code.NO_CACHED_AD))
        // Showing while an ad is already visible maps to code 12.
        assertEquals(12, show(ShowError.Code.AD_ALREADY_VISIBLE).code)
        // As with cache errors, an unmapped show code becomes its name followed by null.
        assertEquals("INTERNAL null", show(ShowError.Code.INTERNAL).message)
    }
}
