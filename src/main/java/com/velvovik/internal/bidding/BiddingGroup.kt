/*
 * Runs every bid unit of a plan in parallel under one random auction id, tracking the unanswered
 * units in waiting. Each answer goes to the controller as it arrives, and the last one completes
 * the plan. Afterwards the winner gets a win notice priced at the runner-up, and units still
 * holding a cached ad get a loss notice.
 */
package com.velvovik.internal.bidding

import com.velvovik.internal.content.AdLoadRequest
import com.velvovik.internal.mediation.AdUnitEntry
import com.velvovik.internal.mediation.AdUnitGroup
import com.velvovik.internal.mediation.AdUnitPlan
import java.util.UUID

/**
 * The bids of a plan: all run at once in one auction and the group ends when every bid has
 * answered; the best becomes the plan's floor. Losing bids get a loss notice.
 */
internal class BiddingGroup(
    @JvmField val units: Array<BidAdBase>,
    @JvmField val maxLvl: Int
) : AdUnitGroup {
    /**
     * Set by bindController or startRequest. Answers arriving while it is null are ignored.
     */
    private var controller: AdUnitPlan? = null
    /**
     * Units still expected to answer. It is also empty before any request, so isFinished is true
     * then.
     */
    private val waiting = HashSet<AdUnitEntry>()

    init {
        units.forEach { it.attach(this) }
    }

    override fun getLogTag(): String = (controller?.getLogTag() ?: "Unlinked") + " > Bidding"

    override fun bindController(controller: AdUnitPlan) {
        this.controller = controller
    }

    override fun getUnitCount(): Int = units.size

    override fun getUnit(position: Int): AdUnitEntry = units[position]

    override fun isFinished(): Boolean = waiting.isEmpty()

    override fun startRequest(controller: AdUnitPlan) {
        this.controller = controller
        // Without a request on the controller, the plan completes at once and no unit is started.
        val request = controller.request ?: return controller.complete()
        val auctionId = UUID.randomUUID().toString()
        // All units are added before any of them starts. A unit that answers synchronously from
        // startAuction therefore cannot empty the set and complete the plan early.
        waiting.addAll(units)
        for (unit in units) {
            unit.state = 10
            unit.startAuction(request, auctionId, request.floor)
        }
    }

    override fun onUnitFinished(task: AdUnitEntry, isBid: Boolean) {
        val controller = controller ?: return
        // A unit not in waiting is ignored, such as a repeated answer or one arriving after reset.
        // Each unit is therefore reported once per auction.
        if (!waiting.remove(task)) return
        controller.onUnitSelected(task, this)
        // For example, with three units the plan completes on the third distinct answer.
        if (waiting.isEmpty()) controller.complete()
    }

    /** Every other bid loses to the [winner]'s price and network. */
    override fun onUnitReady(winner: AdUnitEntry) {
        for (unit in units) {
            // Only units that still hold a cached ad are notified, with the winner's floor as the
            // clearing price and the winner's source as the network.
            if (unit !== winner && unit.isAdCached()) {
                unit.noticeLoss(102, winner.request.floor, winner.info.sourceId)
            }
        }
    }

    override fun findCachedUnit(): AdUnitEntry? = units.firstOrNull { it.isAdCached() }

    override fun resetResumeIndex() {}

    override fun reset() {
        units.forEach { it.reset() }
        // Clearing waiting also makes late answers from the previous auction be ignored.
        waiting.clear()
    }

    override fun onWinnerSelected(request: AdLoadRequest, winner: AdUnitEntry, runnerUp: AdUnitEntry?) {
        deliverWinner(request, winner, runnerUp)
    }

    /** The runner-up's price is the clearing price of the won bid. */
    override fun deliverWinner(request: AdLoadRequest, winner: AdUnitEntry, runnerUp: AdUnitEntry?) {
        // The winner must be one of this group's units; any other entry throws a
        // ClassCastException here.
        val bid = winner as BidAdBase
        if (runnerUp != null) {
            // For example, a winner at 2.0 and a runner-up at 1.2 give a clearing price of 1.2.
            // Without a runner-up, clearingPrice and networkId keep their values.
            bid.clearingPrice = runnerUp.request.floor
            bid.networkId = runnerUp.info.sourceId
        }
        bid.sendWinNotice(request)
    }
}
