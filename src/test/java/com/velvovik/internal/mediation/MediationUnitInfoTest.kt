/*
 * Tests MediationUnitInfo: lazy parsing of its settings JSON and freeing it, building parameter
 * keys from a prefix, format bits and banner size, picking the app id by source id, and choosing
 * which key a request reads. The info helper builds an info with the net "Net" and the given
 * settings string.
 */
package com.velvovik.internal.mediation

import com.cleversolutions.ads.AdSize
import com.velvovik.internal.AppSettings
import com.velvovik.sdk.AdFormat
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediationUnitInfoTest {

    private fun info(sourceId: Int, settings: String) = MediationUnitInfo(sourceId, "Net", "", settings)

    @Test
    fun settingsAreParsedOnceAndFreed() {
        val info = info(4, """{"GameID":"g1","inter_id":"u1"}""")
        assertEquals("u1", info.getParameter("inter_id"))
        val parsed = info.parsedSettings
        assertEquals(setOf("GameID", "inter_id"), info.getParameterKeys())
        // The parsed settings are cached and reused. After freeMemory they are null, yet
        // getStrParameter still finds "g1".
        assertSame(parsed, info.parsedSettings)
        info.freeMemory()
        assertNull(info.parsedSettings)
        assertEquals("g1", info.getStrParameter("GameID"))
        // Settings that are not a JSON object give no parameters.
        assertNull(info(4, "[1]").getParameter("GameID"))
    }

    @Test
    fun keyFollowsTypeAndBannerSize() {
        val info = info(0, "")
        // The format bit 1 builds a banner key. MEDIUM_RECTANGLE adds "MREC" only when both flags
        // are true, and LEADERBOARD adds "LEAD". A 320x90 size and BANNER give the plain key. A
        // 320x49 size or a null size give no key.
        assertEquals("banner_idMREC", info.key("id", 1, AdSize.MEDIUM_RECTANGLE, true, true))
        assertEquals("banner_id", info.key("id", 1, AdSize.MEDIUM_RECTANGLE, false, false))
        assertEquals("banner_idLEAD", info.key("id", 1, AdSize.LEADERBOARD, true, true))
        assertEquals("banner_id", info.key("id", 1, AdSize(320, 90), true, true))
        assertEquals("banner_id", info.key("id", 1, AdSize.BANNER, true, true))
        assertNull(info.key("id", 1, AdSize(320, 49), true, true))
        assertNull(info.key("id", 1, null, true, true))
        // Bit 2 gives inter, 4 reward, 8 native and 64 appopen. The value 9 (1+8) gives
        // banner_native, while 10 (2+8) gives no key.
        assertEquals("inter_id", info.key("id", 2, null, false, false))
        assertEquals("reward_id", info.key("id", 4, null, false, false))
        assertEquals("native_id", info.key("id", 8, null, false, false))
        assertEquals("appopen_id", info.key("id", 64, null, false, false))
        assertEquals("banner_native_id", info.key("id", 9, null, false, false))
        assertNull(info.key("id", 10, null, false, false))
    }

    @Test
    fun appIdComesFromTheSourcesOwnPlace() {
        // Sources 0 and 5 take primaryAppId and secondaryAppId from AppSettings, and with no
        // AppSettings the result is "". Sources 1, 4 and 10 prefer ApplicationID, GameID and
        // AccountID, and the others read appid, source 34 included.
        val app = AppSettings(JSONObject("""{"primaryAppId":"p","secondaryAppId":"s","providers":[]}"""))
        val generic = """{"appid":"a"}"""
        assertEquals("p", info(0, generic).getAppId(app))
        assertEquals("s", info(5, generic).getAppId(app))
        assertEquals("", info(0, generic).getAppId(null))
        assertEquals("v", info(1, """{"ApplicationID":"v","appid":"a"}""").getAppId(null))
        assertEquals("g", info(4, """{"GameID":"g","appid":"a"}""").getAppId(null))
        assertEquals("c", info(10, """{"AccountID":"c","appid":"a"}""").getAppId(null))
        assertEquals("a", info(1, generic).getAppId(null))
        assertEquals("a", info(34, generic).getAppId(app))
        assertEquals("", info(34, "").getAppId(app))
    }

    @Test
    fun findRequestParamPrefersNativeUnitsOfAdViews() {
        val banner = MediationDefaults.createContent(AdFormat.BANNER, "c")
        // A banner request that finds banner_native_id switches its format to NATIVE and its
        // unitId to that value. The older banner_nativeid key is matched too.
        assertEquals("n1", info(0, """{"banner_native_id":"n1","banner_id":"b"}""").findRequestParam(banner, "id"))
        assertEquals(AdFormat.NATIVE, banner.format)
        assertEquals("n1", banner.unitId)

        val old = MediationDefaults.createContent(AdFormat.BANNER, "c")
        assertEquals("n2", info(0, """{"banner_nativeid":"n2","banner_id":"b"}""").findRequestParam(old, "id"))

        val inter = MediationDefaults.createContent(AdFormat.INTERSTITIAL, "c")
        // An interstitial ignores inter_native_id. A failed "rtb" lookup leaves the unitId set by
        // the earlier lookup.
        assertEquals("i", info(0, """{"inter_native_id":"n","inter_id":"i"}""").findRequestParam(inter, "id"))
        assertEquals(AdFormat.INTERSTITIAL, inter.format)
        assertNull(info(0, """{"inter_id":"i"}""").findRequestParam(inter, "rtb"))
        assertEquals("i", inter.unitId)
    }

    @Test
    fun mrecKeyOnlyForListedSources() {
        // For an MREC request, source 1 reads banner_idmrec and source 0 falls back to banner_id.
        // A BANNER request uses banner_id even for source 1.
        val settings = """{"banner_idmrec":"m","banner_id":"b"}"""
        assertEquals("m", info(1, settings).findRequestParam(MediationDefaults.createContent(AdFormat.MREC, "c"), "id"))
        assertEquals("b", info(0, settings).findRequestParam(MediationDefaults.createContent(AdFormat.MREC, "c"), "id"))
        assertEquals("b", info(1, settings).findRequestParam(MediationDefaults.createContent(AdFormat.BANNER, "c"), "id"))
    }

    @Test
    fun requestParamIsUnitForSource23AndRtbOtherwise() {
        val request = MediationDefaults.createContent(AdFormat.INTERSTITIAL, "c")
        // Source 23 needs an inter_unit key, and source 34 needs an inter_rtb key.
        assertTrue(info(23, """{"inter_unit":"u"}""").hasRequestParam(request))
        assertFalse(info(23, """{"inter_rtb":"r"}""").hasRequestParam(request))
        assertTrue(info(34, """{"inter_rtb":"r"}""").hasRequestParam(request))
        assertFalse(info(34, """{"inter_unit":"u"}""").hasRequestParam(request))
    }
}
