/*
 * Turns a bid response JSON into a BidResponse built from the first bid of the first seat, or null
 * when there is none. errorMessage explains an empty response.
 */
package com.velvovik.internal

import com.velvovik.mediation.bidding.BidResponse
import org.json.JSONObject

/**
 * Reads the first bid of an OpenRTB 2.5 bid response.
 */
internal object BidResponseParser {
    fun parse(json: JSONObject, auctionId: String): BidResponse? {
        // A missing level yields null: no seatbid, an empty seatbid, no bid array, or an empty bid
        // array. The caller must treat null as no bid.
        val bid = json.optJSONArray("seatbid")?.optJSONObject(0)
            ?.optJSONArray("bid")?.optJSONObject(0) ?: return null
        return BidResponse(
            json.optString("id", auctionId),
            bid.optDouble("price", 0.0),
            bid.optString("adm"),
            bid.optString("crid").ifEmpty { null },
            bid.optString("nurl").ifEmpty { null },
            bid.optString("burl").ifEmpty { null },
            bid.optString("lurl").ifEmpty { null }
        )
    }

    /** Why a response holds no bid: its no-bid reason or error text. */
    fun errorMessage(json: JSONObject): String = when {
        // nbr is checked before error, so a response with both reports the no-bid reason; for
        // example, nbr 2 gives No bid reason 2.
        json.has("nbr") -> "No bid reason " + json.optInt("nbr")
        json.has("error") -> json.optString("error")
        else -> "Bid response without bids"
    }
}
