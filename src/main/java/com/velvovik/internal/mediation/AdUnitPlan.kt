/*
 * Picks one ad per request across ordered groups of units. load resets the pass and starts the
 * first group, groups feed ready units to onUnitSelected, and complete moves to the next group or
 * ends the pass. The best unit is kept along with a runner-up, and minFloor tracks the highest
 * floor seen. At the end every group gets onUnitReady, the winner's group delivers the ad, and the
 * next queued request starts.
 */
package com.velvovik.internal.mediation

import com.cleversolutions.ads.AdError
import com.velvovik.internal.bidding.BiddingGroup
import com.velvovik.internal.content.AdLoadRequest
import com.velvovik.mediation.DebugUnit
import com.velvovik.sdk.AdFormat

/**
 * The ad units of one format, in groups run in turn for the main [request]: the best loaded unit
 * wins and its group hands its ad to the request. With `cas_mediation_bid_only` only the bidding
 * group runs. Every group hears of the winner, so that losing bids get their notice. One pass runs
 * at a time: a request that comes meanwhile waits for the passes before it to end.
 */
internal class AdUnitPlan(
    @JvmField val format: AdFormat,
    @JvmField val groups: Array<AdUnitGroup>,
    private val maxLvl: Int
) : DebugUnit {
    @JvmField
    var request: AdLoadRequest? = null
    @JvmField
    var minFloor = 0.0
    @JvmField
    var minLvl = 0
    private var current = 0
    private var winner: AdUnitEntry? = null
    private var winnerGroup: AdUnitGroup? = null
    private var runnerUp: AdUnitEntry? = null
    private val waiting = ArrayDeque<AdLoadRequest>()

    override fun getLogTag(): String = format.label + " > " + (request?.casId ?: "Idle")

    fun load(request: AdLoadRequest) {
        // A pass is already running, so the request waits and a later complete starts it.
        if (this.request != null) {
            waiting.addLast(request)
            return
        }
        this.request = request
        minFloor = 0.0
        minLvl = maxLvl
        winner = null
        winnerGroup = null
        runnerUp = null
        current = 0
        val first = groups[0]
        // If bid-only is true and the first group isn't bidding, no group runs and complete ends
        // with NO_FILL; a missing or non-true value counts as not bid-only.
        if (first is BiddingGroup || request.getParameter("cas_mediation_bid_only") != true) {
            first.startRequest(this)
        } else complete()
    }

    /** A selected unit with an ad wins over a cheaper winner and raises the floor. */
    fun onUnitSelected(unit: AdUnitEntry, group: AdUnitGroup) {
        if (!unit.isAdCached()) return
        val best = winner
        if (best === unit) return
        // Only a strictly higher floor takes the lead, so on a tie the first winner stays.
        // Example: winner A at 2.0, then B at 3.0 makes B the winner and A the runner-up; C at 2.5
        // then replaces A as runner-up.
        if (best == null || unit.request.floor > best.request.floor) {
            runnerUp = best
            winner = unit
            winnerGroup = group
        } else if (runnerUp.let { it == null || unit.request.floor > it.request.floor }) {
            runnerUp = unit
        }
        // This runs for every cached unit, winner or not, so minFloor ends as the highest floor
        // among them.
        onFloor(unit.request.floor)
    }

    fun onFloor(floor: Double) {
        if (floor > minFloor) minFloor = floor
    }

    /** The running group has finished: the next one runs, or the winner is handed over. */
    fun complete() {
        val request = request ?: return
        if (current + 1 < groups.size && request.getParameter("cas_mediation_bid_only") != true) {
            current++
            groups[current].startRequest(this)
            return
        }
        // The plan turns idle before the handover, so a load started during delivery runs at once
        // instead of queueing.
        this.request = null
        val winner = winner
        val group = winnerGroup
        if (winner == null || group == null) {
            request.onAdLoadFailure(request, AdError.NO_FILL)
        } else {
            groups.forEach { it.onUnitReady(winner) }
            group.onWinnerSelected(request, winner, runnerUp)
            // The entry lets go of the delivered ad so that a later reset of this entry won't
            // destroy it.
            winner.currentAd = null
            winner.agent = null
        }
        // Only one queued request starts here; the next one starts when this pass completes.
        waiting.removeFirstOrNull()?.let { load(it) }
    }
}
