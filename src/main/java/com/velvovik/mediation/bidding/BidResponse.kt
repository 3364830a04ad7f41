/*
 * Turns a bid's notice templates into ready URLs by filling in the price, the auction id and, for
 * losses, the loss cause.
 */
package com.velvovik.mediation.bidding

/**
 * The winning bid of an OpenRTB response and its notice URLs.
 */
class BidResponse(
    val auctionId: String,
    val price: Double,
    val adm: String?,
    val creativeID: String?,
    val nurl: String?,
    val burl: String?,
    val lurl: String?
) {
    fun createWinNoticeUrl(clearingPrice: Double): String? = fill(nurl, clearingPrice, null)

    fun createBillingUrl(clearingPrice: Double): String? = fill(burl, clearingPrice, null)

    fun createLossNoticeUrl(cause: Int, clearingPrice: Double): String? = fill(lurl, clearingPrice, cause)

    /**
     * A null or empty template gives null. Example: price 1.25 and auction a1 turn
     * p=${AUCTION_PRICE}&id=${AUCTION_ID} into p=1.25&id=a1; the price uses Double.toString, so 2
     * gives 2.0.
     */
    private fun fill(url: String?, price: Double, cause: Int?): String? {
        if (url.isNullOrEmpty()) return null
        var result = url.replace("\${AUCTION_PRICE}", price.toString())
            .replace("\${AUCTION_ID}", auctionId)
        if (cause != null) result = result.replace("\${AUCTION_LOSS}", cause.toString())
        return result
    }
}
