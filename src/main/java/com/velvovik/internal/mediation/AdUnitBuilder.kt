/*
 * Turns remote configuration and per-source floor prices into an AdUnitPlan for one ad format.
 * buildAdUnits first builds a load request for each source with a positive floor and sorts them.
 * It then moves each request whose adapter can bid on the format into a bidding list, or hands it
 * to its own mediation, and clears its slot. Requests left over, whose adapters allow a waterfall
 * next to bidding, form the waterfall, which may also get price-source and LastPage entries. The
 * bidding group, if there is one, and then the waterfall group are attached to the returned plan,
 * and createAdUnit gives a request its adapter and info only when the adapter reports no error.
 */
package com.velvovik.internal.mediation

import android.util.Log
import com.velvovik.internal.ErrorLogger
import com.velvovik.internal.RemoteData
import com.velvovik.internal.bidding.AdapterBid
import com.velvovik.internal.bidding.BidAdBase
import com.velvovik.internal.bidding.BiddingGroup
import com.velvovik.internal.bidding.RtbAdapterBid
import com.velvovik.internal.content.AdLoadRequest
import com.velvovik.internal.services.ServiceManager
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.core.MediationRtbAdapter
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS

internal object AdUnitBuilder {

    /**
     * Returns null when remote data is disabled, or when no request was built and fallback ads are
     * off. Floors match sources by position: floors [0.5, 0, 1.2] with three sources build
     * requests for sources 0 and 2, unless one of them is labelled "Core".
     */
    fun buildAdUnits(format: AdFormat, casId: String, remoteData: RemoteData, floors: FloatArray?): AdUnitPlan? {
        if (!remoteData.enabled) return null

        val sourceInfos = remoteData.sources
        val requests = ArrayList<AdLoadRequest?>(sourceInfos.size / 2)
        if (floors != null) {
            var index = 0
            // index moves on for every floor, including skipped ones, so each floor stays paired
            // with the source at the same position.
            floors.forEach { floor ->
                if (floor > 0f && index < sourceInfos.size && sourceInfos[index].label != "Core") {
                    requests.add(createAdUnit(format, sourceInfos[index], floor.toDouble(), casId))
                }
                index++
            }
        }
        if (requests.size > 1) {
            // Sorting happens before bids are picked, so the bidding list and the waterfall below
            // both keep this order.
            requests.sortWith(Comparator(RequestOrder.comparator))
        } else if (requests.isEmpty() && !ServiceManager.fallbackAds.isEnabled()) {
            return null
        }

        val bidding = ArrayList<BidAdBase>()
        val formatBit = format.bit
        // For example, formatBit 1 gives biddingBit 9, which is used only for the extra native bid
        // below.
        val biddingBit = formatBit or 8

        val bannerSize = when (format) {
            AdFormat.BANNER -> AdSize.BANNER
            AdFormat.MREC -> AdSize.MEDIUM_RECTANGLE
            else -> null
        }

        for (i in requests.indices) {
            // Requests whose adapter reported an error have no info or adapter, so they are
            // skipped here and again in the waterfall loop.
            val request = requests[i] ?: continue
            val info = request.info ?: continue
            val adapter = request.adapter ?: continue
            val allowedBidding = adapter.supportBidding()
            // Every bit of formatBit must be in the adapter's mask. Otherwise the request stays in
            // place and can still reach the waterfall.
            if ((allowedBidding and formatBit) != formatBit) continue

            val mediation = info.getStrParameter("mediation")
            if (!mediation.isNullOrEmpty()) {
                // Source ids of the own mediation to migrate to
                val source = when (mediation.lowercase()) {
                    "admob" -> 0
                    "max" -> 5
                    "is" -> 14
                    else -> null
                }
                // A known mediation name that differs from this source takes the request out of
                // both bidding and the waterfall. Migrate and connect failures are caught
                // separately, so one failing does not skip the other.
                if (source != null && source != info.sourceId) {
                    if (CAS.settings.debugMode) {
                        Log.println(
                            Log.VERBOSE, "CAS.AI",
                            "${adapter.logTag}: Migrate to '${mediation.uppercase()}' mediation"
                        )
                    }
                    try {
                        adapter.migrateToMediation(source)
                    } catch (e: Throwable) {
                        val builder = StringBuilder().append(adapter.logTag)
                            .append(": Migrate to mediation failed")
                        ErrorLogger.log(e, StringBuilder("\n"), builder, Log.WARN, "CAS.AI")
                    }
                    try {
                        ServiceManager.adapters.getAdapter(source, null)
                            .connectToOwnMediation(info)
                    } catch (e: Throwable) {
                        val builder = StringBuilder().append(adapter.logTag)
                            .append(": Connect to mediation failed")
                        ErrorLogger.log(e, StringBuilder("\n"), builder, Log.WARN, "CAS.AI")
                    }
                    adapter.biddingMode = true
                    requests[i] = null
                    continue
                }
            }
            // Without bit 0x400 no bid is tried, and the request stays for the waterfall.
            if ((allowedBidding and 0x400) == 0x400) {
                try {
                    val bid: BidAdBase? = when (adapter) {
                        is MediationAdapter -> {
                            // Init bidding via mediation adapter
                            if (info.sourceId == 1) {
                                val settings = info.readSettings()
                                if (!settings.has("EndPointID")) {
                                    settings.put("EndPointID", "VUNGLE_ENDPOINT_ID")
                                }
                            }
                            // For format bit 1, a second bid is created with bit 8 added and is
                            // tagged as NATIVE on a request of its own. The regular bid at the
                            // next step is still attempted, so both can be added.
                            if (formatBit == 1 && (allowedBidding and 0x200) == 0x200) {
                                adapter.initBidding(biddingBit, info, null)?.let {
                                    // The native bid gets a new request of its own, so switching
                                    // it to NATIVE leaves the regular request unchanged.
                                    val nativeRequest = createAdUnit(format, info as MediationUnitInfo, request.floor, casId)
                                    bidding += AdapterBid(it, nativeRequest).apply { this.request.format = AdFormat.NATIVE }
                                    adapter.biddingMode = true
                                    requests[i] = null
                                }
                            }
                            adapter.initBidding(formatBit, info, bannerSize)
                                ?.let { AdapterBid(it, request) }
                        }
                        is MediationRtbAdapter -> {
                            // Without request params for this request, no RTB bid is made and the
                            // request stays for the waterfall.
                            if ((info as MediationUnitInfo).hasRequestParam(request))
                                RtbAdapterBid(request, info)
                            else null
                        }
                        else -> {
                            // OpenBidding API
                            BiddingSourceFactory.createBiddingSource(request, info)
                        }
                    }
                    if (bid != null) {
                        bidding += bid
                        adapter.biddingMode = true
                        requests[i] = null
                    }
                } catch (e: Throwable) {
                    val builder = StringBuilder().append(adapter.logTag).append(": ")
                        .append(format.label)
                    ErrorLogger.log(e, StringBuilder("\n"), builder, Log.ERROR, "CAS.AI")
                }
            }
        }

        val hasPriceSource = remoteData.priceSource != 0
        val waterfall = ArrayList<AdUnitEntry>()
        var lookForPsv = hasPriceSource
        for (request in requests) {
            if (request == null) continue
            val adapter = request.adapter
            // This check covers every remaining request, whether or not its source bid.
            if (adapter == null || !adapter.isWaterfallAllowedWithBidding()) continue
            val info = request.info ?: continue
            if (lookForPsv && info.sourceId == 13) {
                lookForPsv = false
            }
            waterfall.add(AdUnitEntry(request, info))
        }
        // The Endless entry is added only when a price source is set and no source with id 13 is
        // in the waterfall yet.
        if (hasPriceSource && lookForPsv) {
            val endless = MediationUnitInfo(13, "PSVTarget", "Endless")
            val request = createAdUnit(format, endless, -1.0, casId)
            request.label = endless.label
            waterfall.add(AdUnitEntry(request, endless))
        }
        if (hasPriceSource || ServiceManager.fallbackAds.isEnabled()) {
            // Entries added here use floor -1.0 and come after all configured sources, with
            // LastPage always last.
            val lastPage = MediationUnitInfo(31, "LastPage")
            val request = createAdUnit(format, lastPage, -1.0, casId)
            request.label = "LastPage"
            waterfall.add(AdUnitEntry(request, lastPage))
        }

        // Waterfall or Bidding MAX level
        var biddingLVL = 0
        var waterfallLVL = 0
        // Levels stay 0 unless the format is not rewarded, the waterfall has at least 10 entries
        // and bit 1 of the format flags is clear. waterfallLVL starts from biddingLVL, so it is
        // the maximum over both lists: bidding levels [2, 4] and a waterfall maximum of 3 give 4
        // and 4.
        if (format != AdFormat.REWARDED && waterfall.size >= 10) {
            if ((remoteData.formatFlags[format.value] and 1) != 1) {
                bidding.forEach {
                    if (it.info.lvl > biddingLVL) biddingLVL = it.info.lvl
                }
                waterfallLVL = biddingLVL
                waterfall.forEach {
                    if (it.info.lvl > waterfallLVL) waterfallLVL = it.info.lvl
                }
            }
        }

        // Build multi AdUnit group
        val waterfallGroup = Waterfall(
            waterfall.toTypedArray(),
            (remoteData.formatFlags[format.value] and 2) == 2
        )
        // When there are bids, the bidding group comes before the waterfall group in the array.
        val activeAdUnits: Array<AdUnitGroup> = if (bidding.isEmpty()) {
            arrayOf(waterfallGroup)
        } else {
            arrayOf(BiddingGroup(bidding.toTypedArray(), biddingLVL), waterfallGroup)
        }

        // Init all AdUnits in group
        val result = AdUnitPlan(format, activeAdUnits, waterfallLVL)
        // Each group is attached only after the plan exists, because attachTo takes the plan
        // itself.
        activeAdUnits.forEach {
            it.attachTo(result)
            if (CAS.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "${it.logTag}: Init ${it.unitsName()} ad units")
            }
        }
        return result
    }

    fun createAdUnit(
        format: AdFormat,
        source: MediationUnitInfo,
        priority: Double,
        casId: String
    ): AdLoadRequest {
        // The request class follows from the format, and priority becomes the request's floor.
        val request = MediationDefaults.createContent(format, casId)
        request.floor = priority
        val adapter = ServiceManager.adapters.getAdapter(source.sourceId, source.net)
        if (adapter.error == null) {
            request.info = source
            request.adapter = adapter
        }
        return request
    }
}
