/*
 * Runs bidding end to end against a mock server that answers bid requests and records the path of
 * every request. Tests can then assert on win, loss and bill notices through their substituted
 * price and reason. Settings describe an open bid source that fetches markup from the server, plus
 * a network-priced bid unit and a waterfall unit loaded by the test adapters. The tests cover
 * auction outcomes, how a bid source judges each HTTP answer, how the factory builds open sources,
 * and signal timing.
 */
package com.velvovik.internal.bidding

import android.app.Activity
import com.cleversolutions.ads.AdError
import com.velvovik.adapters.MarkupAd
import com.velvovik.internal.AppSettings
import com.velvovik.internal.RemoteData
import com.velvovik.internal.content.AdLoadBuilder
import com.velvovik.internal.content.AdLoader
import com.velvovik.internal.mediation.AdUnitBuilder
import com.velvovik.internal.mediation.BiddingSourceFactory
import com.velvovik.internal.mediation.MediationDefaults
import com.velvovik.internal.mediation.MediationUnitInfo
import com.velvovik.internal.services.HttpRequestTask
import com.velvovik.internal.services.HttpResponse
import com.velvovik.internal.services.ServiceManager
import com.velvovik.internal.bidding.source.VungleBidSource
import com.velvovik.internal.bidding.source.YandexBidSource
import com.velvovik.internal.bidding.source.YsoBidSource
import com.velvovik.mediation.api.MediationAdSignalCallback
import com.velvovik.sdk.AdFormat
import com.velvovik.test.Recorder
import com.velvovik.test.advance
import com.velvovik.test.await
import com.velvovik.test.resetLibrary
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class BiddingTest {
    private val server = MockWebServer()
    /**
     * The server's dispatcher thread writes here while the test thread reads, so the list is
     * copy-on-write.
     */
    private val paths = CopyOnWriteArrayList<String>()
    /**
     * The body the server returns for /bid; bid2Body is the one for /bid2. Each test sets them
     * before it loads.
     */
    private var bidBody = ""
    private var bid2Body = ""
    private lateinit var activity: Activity
    private lateinit var url: String

    @Before
    fun setUp() {
        resetLibrary()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Keeps the full path with its query, so substituted price and loss macros can be
                // compared as text.
                paths += request.path!!
                if (request.path!!.startsWith("/bid")) {
                    // Every bid request must carry the version header and, as the user's buyeruid,
                    // the string that YSOAdapter.collectSignals returns.
                    assertEquals("2.5", request.getHeader("x-openrtb-version"))
                    assertEquals("yso-signals", JSONObject(request.body.readUtf8()).getJSONObject("user").getString("buyeruid"))
                    return MockResponse().setBody(if (request.path == "/bid2") bid2Body else bidBody)
                }
                // Notice requests get an empty answer.
                return MockResponse()
            }
        }
        server.start()
        // The trailing slash is trimmed so that notice URLs join as url/win, url/bill and
        // url/loss.
        url = server.url("").toString().trimEnd('/')
    }

    @After
    fun tearDown() {
        server.shutdown()
    }

    /**
     * One seat with one bid. nurl, burl and lurl point back to this server with the AUCTION_PRICE
     * and AUCTION_LOSS macros left for the library to fill. The dollar sign is written as a
     * template expression so Kotlin keeps the macros literal.
     */
    private fun bid(price: Double, adm: String = "<ad/>") = """{"id":"a","seatbid":[{"bid":[{"price":$price,"adm":"$adm",
        "nurl":"$url/win?p=${'$'}{AUCTION_PRICE}","burl":"$url/bill?p=${'$'}{AUCTION_PRICE}",
        "lurl":"$url/loss?p=${'$'}{AUCTION_PRICE}&r=${'$'}{AUCTION_LOSS}"}]}]}"""

    /** An open bid (YSO), a Monetrix bid priced 10 by the network and a Monetrix unit at 20. */
    private fun mainAdapter(casId: String) {
        ServiceManager.getAdapter(activity, casId).apply {
            settings = AppSettings(JSONObject("""{"providers":[
                {"net":"YSO","label":"open","settings":{"inter_rtb":"tag","endpoint":"$url/bid"}},
                {"net":"Monetrix","label":"rtb","settings":{"appid":"app","inter_rtb":"inter_rtb"}},
                {"net":"Monetrix","label":"wf","settings":{"appid":"app","inter_id":"wf"}}],
                "Interstitial":{"enabled":true,"floors":[1.0,1.0,20.0]}}"""))
            status = 2
        }
    }

    @Test
    fun bidOnlyLoadDeliversTheBestBidAndNoticesTheLoser() {
        mainAdapter("bids")
        bidBody = bid(5.0)
        val recorder = Recorder()
        AdLoadBuilder(AdFormat.INTERSTITIAL, "bids").buildAndLoadAd(activity, recorder)
        await { recorder.events.isNotEmpty() && "/loss?p=10.0&r=102" in paths }
        assertEquals(listOf("loaded"), recorder.events)
        // The network-priced bid at 10 beats the open bid at 5. That price is 1 plus the length 9
        // of inter_rtb modulo 10, the price rule the Monetrix test in AdLoadBuilderTest shows.
        assertEquals("inter_rtb", recorder.ad!!.unitId)
        assertEquals(10.0, recorder.ad!!.costPerMille, 0.0)
        // The loser's notice carries the winning price 10 and reason 102. Since the ad comes from
        // inter_rtb, the wf unit at 20 did not win this bid-only load.
        assertEquals(listOf("/bid", "/loss?p=10.0&r=102"), paths)
    }

    @Test
    fun bidOnlyLoadsStartedTogetherEachGetTheirAd() {
        mainAdapter("together")
        bidBody = bid(5.0)
        val recorders = List(3) { Recorder() }
        // Three loads of one casId start back to back. Each must get exactly one loaded event.
        recorders.forEach { AdLoadBuilder(AdFormat.INTERSTITIAL, "together").buildAndLoadAd(activity, it) }
        await { recorders.all { it.events.isNotEmpty() } }
        recorders.forEach { assertEquals(listOf("loaded"), it.events) }
    }

    @Test
    fun eachAuctionNoticesTheWinWithItsOwnClearingPrice() {
        // Two open sources on separate server paths, so an auction can have both a winner and a
        // runner-up.
        ServiceManager.getAdapter(activity, "two").apply {
            settings = AppSettings(JSONObject("""{"providers":[
                {"net":"YSO","label":"a","settings":{"inter_rtb":"a","endpoint":"$url/bid"}},
                {"net":"YSO","label":"b","settings":{"inter_rtb":"b","endpoint":"$url/bid2"}}],
                "Interstitial":{"enabled":true,"floors":[1.0,1.0]}}"""))
            status = 2
        }
        // Each run sets both bodies, clears the recorded paths and waits for the ad and a win
        // notice. The ad's price is the winner's own bid, not the clearing price.
        fun load(price: Double, price2: Double?) {
            bidBody = bid(price)
            // An empty body means the second source offers no bid.
            bid2Body = price2?.let { bid(it) } ?: ""
            paths.clear()
            val recorder = Recorder()
            AdLoadBuilder(AdFormat.INTERSTITIAL, "two").buildAndLoadAd(activity, recorder)
            await { recorder.events.isNotEmpty() && paths.any { it.startsWith("/win") } }
            assertEquals(price, recorder.ad!!.costPerMille, 0.0)
        }
        // 5 beats 4, and the win notice carries the runner-up's 4.0.
        load(5.0, 4.0)
        assertEquals("/win?p=4.0", paths.first { it.startsWith("/win") })
        // With no second bid, the win notice carries 2.0 rather than the winning 2.5.
        load(2.5, null)
        assertEquals("/win?p=2.0", paths.first { it.startsWith("/win") })
    }

    @Test
    fun waterfallRunsAboveTheBestBidAndOpenBidsWinWithTheirMarkup() {
        mainAdapter("full")
        bidBody = bid(5.0)
        val waterfallWin = Recorder()
        // Unlike buildAndLoadAd, AdLoader's load also runs the waterfall: with the same settings,
        // the ad now comes from wf.
        AdLoader(AdFormat.INTERSTITIAL, "full", waterfallWin).load(activity)
        await { waterfallWin.events.isNotEmpty() && paths.size == 2 }
        assertEquals("wf", waterfallWin.ad!!.unitId)
        assertEquals(20.0, waterfallWin.ad!!.costPerMille, 0.0)
        // The best bid is 10, so the wf unit at 20 runs and wins. The open bid at 5 loses and is
        // told the winning price 20.
        assertEquals("/loss?p=20.0&r=102", paths[1])

        paths.clear()
        // At 30 the open bid beats both the bid at 10 and the unit at 20.
        bidBody = bid(30.0)
        val openWin = Recorder()
        AdLoader(AdFormat.INTERSTITIAL, "full", openWin).load(activity)
        await { openWin.events.isNotEmpty() }
        // The winning open bid loads through YSOAdapter, which returns a MarkupAd holding the
        // server's adm.
        val ad = openWin.ad as MarkupAd
        assertEquals("<ad/>", ad.markup)
        assertEquals(30.0, ad.costPerMille, 0.0)
        // The bill URL is kept on the request as a cas_billing task. Once two paths have arrived,
        // they are only the bid request and the win notice.
        assertTrue(ad.request.getParameter("cas_billing") is HttpRequestTask)
        await { paths.size == 2 }
        // The clearing price is 10, the next bid; the wf unit's 20 is not used.
        assertEquals(listOf("/bid", "/win?p=10.0"), paths)
    }

    @Test
    fun bidResponsesAreJudgedAsWritten() {
        ServiceManager.bindContext(activity)
        val request = MediationDefaults.createContent(AdFormat.INTERSTITIAL, "rules")
        // A bare source 25 that is fed HTTP responses directly rather than over the network. Its
        // notices still go to the server.
        val bid = YsoBidSource(MediationUnitInfo(25, "YSO"), request, "$url/bid")
        BiddingGroup(arrayOf(bid), 0)
        fun answer(code: Int, body: String?, e: IOException? = null): Int {
            // Before each answer, puts the bid back to state 10 and attaches it again as the load
            // callback. It then waits until handling moves the state off 10 and returns the
            // resulting error code.
            bid.state = 10
            request.setLoadCallback(bid)
            bid.onReceiveHttpResponse(HttpResponse(code, body?.toByteArray(), e))
            await { bid.state != 10 }
            return bid.errorCode
        }
        // A 204 answer means no fill, code 3, even when the body holds a bid.
        assertEquals(3, answer(204, bid(5.0)))
        // Status 400 and 404 both give code 10.
        assertEquals(10, answer(400, null))
        assertEquals(10, answer(404, null))
        // A failed transport, with status 0 and an exception, gives code 8.
        assertEquals(8, answer(0, null, IOException("down")))
        // An empty 200 body counts as no fill. A body that does not parse and a body with only nbr
        // both give 0.
        assertEquals(3, answer(200, ""))
        assertEquals(0, answer(200, "{"))
        assertEquals(0, answer(200, """{"nbr":2}"""))
        // A zero price and an empty adm are both rejected with loss notices priced 0.0, one with
        // reason 9 and one with 7. The set comparison leaves open which is which.
        answer(200, bid(0.0))
        answer(200, bid(5.0, adm = ""))
        await { paths.size == 2 }
        assertEquals(setOf("/loss?p=0.0&r=9", "/loss?p=0.0&r=7"), paths.toSet())

        // A valid bid is cached and not expired. Once expiresAt is set to 1, a moment long past,
        // it is no longer cached, and a loss notice with reason 102 follows.
        answer(200, bid(5.0))
        assertTrue(bid.isAdCached())
        assertFalse(bid.isExpired)
        bid.expiresAt = 1
        assertFalse(bid.isAdCached())
        assertFalse(bid.isAdCached())
        await { paths.size == 3 }
        assertEquals("/loss?p=0.0&r=102", paths[2])
    }

    @Test
    fun nativeAndRegularBidsOfABannerKeepTheirOwnFormats() {
        // One bidding unit info with a single banner floor.
        val data = RemoteData(true, listOf(MediationUnitInfo(40, "Bidder", "b")), 0, IntArray(1))
        val plan = AdUnitBuilder.buildAdUnits(AdFormat.BANNER, "n", data, floatArrayOf(1f))!!
        // The banner plan's first group holds two bid units, native before banner, each keeping
        // its own request format.
        assertEquals(listOf(AdFormat.NATIVE, AdFormat.BANNER), (plan.groups[0] as BiddingGroup).units.map { it.request.format })
    }

    @Test
    fun factoryBuildsEachOpenBiddingSource() {
        ServiceManager.bindContext(activity)
        val request = MediationDefaults.createContent(AdFormat.INTERSTITIAL, "f")
        // Builds a source from a source id and its unit settings, or null when those settings give
        // none.
        fun source(id: Int, settings: String) =
            BiddingSourceFactory.createBiddingSource(request, MediationUnitInfo(id, "N", "", settings))
        // Source 1 builds its endpoint from the inter_rtb tag and EndPointID. Its bid request
        // takes the app id from ApplicationID and the publisher id from AccountID.
        val vungle = source(1, """{"inter_rtb":"t","EndPointID":"ep","ApplicationID":"app","AccountID":"acc"}""") as VungleBidSource
        assertEquals("https://rtb.ads.vungle.com/bid/t/ep", vungle.endpoint)
        val app = vungle.createBidRequest().getJSONObject("app")
        assertEquals("app", app.getString("id"))
        assertEquals("acc", app.getJSONObject("publisher").getString("id"))
        // Source 15's endpoint ends in an ssp-id query.
        val yandex = source(15, """{"inter_rtb":"t"}""") as YandexBidSource
        assertTrue(yandex.endpoint.endsWith("?ssp-id=YANDEX_SSP_ID"))
        // Source 25 gets a fixed endpoint when inter_rtb is set.
        assertEquals("https://dsp.ysonetwork.com/rtb/v2.5.0/bid/bid-request", source(25, """{"inter_rtb":"t"}""")!!.endpoint)
        // The key is the format's field inter plus _rtb. With only inter_id present, no open
        // source is built.
        assertEquals(null, source(25, """{"inter_id":"t"}"""))
    }

    @Test
    fun callerGetsTheAdaptersSignals() {
        val results = ArrayList<String>()
        val callback = object : MediationAdSignalCallback {
            override fun onSignalAdSuccess(signalData: String) {
                results += signalData
            }

            override fun onSignalAdFailure(error: AdError) {
                results += "failed ${error.code}"
            }
        }
        // Source 25 answers through YSOAdapter. No source id fails with code 7. Source 1 waits on
        // VungleAdapter, which never answers.
        AdLoadBuilder(AdFormat.INTERSTITIAL, "s").setSourceId(25).buildAndCollectSignals(callback)
        AdLoadBuilder(AdFormat.INTERSTITIAL, "s").buildAndCollectSignals(callback)
        AdLoadBuilder(AdFormat.INTERSTITIAL, "s").setSourceId(1).buildAndCollectSignals(callback)
        // At 2900 ms only the first two results exist. By 3000 ms the third has timed out with
        // code 2, the code AdError.TIMEOUT gives in AdLoadBuilderTest.
        advance(2900)
        assertEquals(listOf("yso-signals", "failed 7"), results)
        advance(100)
        assertEquals(listOf("yso-signals", "failed 7", "failed 2"), results)
    }
}
