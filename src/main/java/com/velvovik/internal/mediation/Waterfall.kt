/*
 * Walks an ordered array of ad unit entries on the CASHandler, either selecting a unit that
 * already holds a usable cached ad or starting a load on the next eligible unit and then waiting
 * for onUnitFinished, which advances index and posts the walk again. index equals units.size
 * whenever no pass is running, so a new pass starts only through startRequest. resumeIndex is -1
 * when position tracking is off; otherwise it records where a cached unit was selected so the next
 * pass starts there. The bound AdUnitPlan supplies the request, minimum level and floor, and
 * receives each selected unit and the final complete call.
 */
package com.velvovik.internal.mediation

import android.util.Log
import com.velvovik.internal.content.AdLoadRequest
import com.velvovik.internal.services.ServiceManager
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS

internal class Waterfall(
    @JvmField val units: Array<AdUnitEntry>,
    startFromFirst: Boolean
) : Runnable,
    AdUnitGroup {

    @JvmField
    var index: Int = units.size
    @JvmField
    var resumeIndex: Int = if (startFromFirst) 0 else -1
    @JvmField
    var controller: AdUnitPlan? = null

    override fun getLogTag(): String {
        val tag = controller?.getLogTag() ?: "Unlinked"
        return tag + " > Waterfall"
    }

    init {
        // Each unit is attached to this group so its results come back through onUnitFinished.
        units.forEach { it.attach(this) }
    }

    /**
     * With no controller or a postponed request it returns without calling complete; a missing
     * request completes at once.
     */
    override fun run() {
        val controller = controller ?: return
        if (ServiceManager.shouldPostponeRequest(this)) {
            if (CAS.settings.debugMode) {
                Log.v("CAS.AI", "$logTag: Request was postponed")
            }
            return
        }
        val task = controller.request
        if (task == null) {
            if (CAS.settings.debugMode) {
                Log.d("CAS.AI", "$logTag: Skipped with no load params")
            }
            reportResult(controller)
            return
        }
        while (index < units.size) {
            val unit = units[index]
            if (unit.info.getLvl() < controller.minLvl) {
                index++
                continue
            }
            val floor = controller.minFloor
            // Unlike the level check, a floor below the minimum ends the whole pass instead of
            // skipping the unit.
            if (floor > 0.0 && unit.request.floor < floor) {
                if (CAS.settings.debugMode) {
                    Log.d("CAS.AI", "$logTag: Skipped with floor " + floor)
                }
                break
            }
            // State 10: ad is loading
            if (unit.state == 10) return
            // Skipped units only advance index; nothing is loaded for them.
            if (unit.shouldSkip()) {
                index++
                continue
            }
            // A cached ad that the task accepts is selected, its floor is reported and the pass
            // ends; one it rejects is reset and loaded again below.
            if (unit.isAdCached()) {
                if (task.canLoad(unit.request)) {
                    controller.onUnitSelected(unit, this)
                    controller.onFloor(unit.request.floor)
                    if (resumeIndex >= 0) {
                        resumeIndex = index
                    }
                    break
                }
                if (CAS.settings.debugMode) {
                    Log.d(
                        "CAS.AI",
                        unit.logTag + ": The ad will be destroyed due to a change in the requested ad size."
                    )
                }
                unit.reset()
            }
            // Marking the unit as loading before starting makes a repeated run() return at the
            // state check instead of starting a second load.
            if (unit.state != 10) {
                unit.agent = null
                unit.currentAd = null
                unit.state = 10
                unit.request.handleRequest(task)
                unit.request.apply {
                    loader = unit.loader
                    setLoadCallback(unit)
                    startLoad()
                }
            }
            // index is not advanced here; onUnitFinished does that when this unit reports back.
            controller.onUnitSelected(unit, this)
            return
        }
        // Example: 3 units with none usable leave index at 3, so with tracking on the next pass
        // starts from 0.
        if (resumeIndex >= 0 && index >= units.size) {
            resumeIndex = 0
        }
        reportResult(controller)
    }

    override fun bindController(controller: AdUnitPlan) {
        this.controller = controller
    }

    private fun reportResult(controller: AdUnitPlan) {
        // Setting index to the end first makes isFinished true before the controller is told to
        // complete.
        index = units.size
        if (CAS.settings.debugMode) {
            val sb = StringBuilder()
                .append(logTag).append(": ")
            if (units.isNotEmpty()) {
                // One status character per unit
                val logBuilder = StringBuilder()
                for (unit in units) {
                    // Log legend: '_' for states 1 and 15, '~' loading, '>' state 16, '+' cached,
                    // '*' no agent, '-' otherwise.
                    val status = when (unit.state) {
                        1, 15 -> '_'
                        10 -> '~'
                        16 -> '>'
                        else -> if (unit.isAdCached()) '+' else if (unit.agent == null) '*' else '-'
                    }
                    logBuilder.append(status)
                }
                Log.v("CAS.AI", sb.append(logBuilder).toString())
            }
        }
        controller.complete()
    }

    override fun getUnitCount(): Int = units.size

    override fun isFinished(): Boolean {
        return index >= units.size
    }

    override fun resetResumeIndex() {
        if (resumeIndex >= 0) resumeIndex = 0
    }

    override fun onUnitReady(winner: AdUnitEntry) {}

    override fun findCachedUnit(): AdUnitEntry? {
        // Returns the first cached unit in array order, wherever the pass currently is.
        return units.firstOrNull { it.isAdCached() }
    }

    /**
     * Bid results never move index: a MediationAdBid is rejected with error 10 and passed back as
     * selected, while other bids only report their floor. A non-bid result advances index only
     * when it comes from the unit at the current position, so a late callback from another unit
     * cannot skip ahead. The repost uses the index read before advancing: with 3 units and current
     * 2, index becomes 3 and the posted run reports completion.
     */
    override fun onUnitFinished(task: AdUnitEntry, isBid: Boolean) {
        val controller = controller ?: return
        val current = index
        if (isBid) {
            if (task.currentAd is MediationAdBid) {
                val error =
                    AdError(10, "Bid Ad not supported in the processing")
                Log.e("CAS.AI", "${task.logTag} > ${task.currentAd?.sourceName}: $error")
                task.reset()
                task.setError(error)
                controller.onUnitSelected(task, this)
            } else {
                controller.onFloor(task.request.floor)
            }
        } else if (current < units.size && units[current] === task) {
            index = current + 1
            controller.onUnitSelected(task, this)
        }

        if (current < units.size) {
            // Not finished queue, continue loading
            CASHandler.post(this)
        }
    }

    override fun onWinnerSelected(
        request: AdLoadRequest,
        winner: AdUnitEntry,
        runnerUp: AdUnitEntry?
    ) {
        deliverWinner(request, winner, runnerUp)
    }

    override fun reset() {
        units.forEach { it.reset() }
        index = units.size
        controller = null
    }

    override fun getCachedUnit(): AdUnitEntry? = findCachedUnit()

    override fun getUnit(position: Int): AdUnitEntry {
        return units[position]
    }

    /**
     * When a pass is still running, this only rebinds the controller and reposts, continuing from
     * the current index.
     */
    override fun startRequest(controller: AdUnitPlan) {
        this.controller = controller
        if (isFinished()) {
            // A finished pass restarts at resumeIndex, or at 0 when tracking is off (-1).
            index = maxOf(resumeIndex, 0)
            if (CAS.settings.debugMode) {
                Log.v("CAS.AI", "$logTag: Begin request from place ${index}")
            }
        }
        CASHandler.post(this)
    }

    override fun deliverWinner(request: AdLoadRequest, winner: AdUnitEntry, runnerUp: AdUnitEntry?) {
        // With no agent the request's existing callback is set again and loading restarts;
        // failures in the success callback are logged, not rethrown.
        val ad = winner.currentAd
        if (CAS.settings.debugMode) {
            Log.d(
                "CAS.AI",
                "$logTag > ${ad?.sourceName}: " +
                        "Won with $${ServiceManager.formatForPrice.format(winner.request.floor)}"
            )
        }

        val agent = winner.findAgent()
        if (agent == null) {
            Log.w("CAS.AI", "$logTag: Ad Loaded but the agent not found")

            // Retry ad load
            request.getLoadCallback()?.let {
                request.setLoadCallback(it)
                request.startLoad()
            }
            return
        }

        try {
            request.onAdLoadSuccess(request, agent)
        } catch (e: Throwable) {
            Log.e("CAS.AI", "$logTag: On Load success callback failed", e)
        }
    }
}
