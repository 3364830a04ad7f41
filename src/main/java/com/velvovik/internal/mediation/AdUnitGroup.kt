/*
 * The contract between a plan and its groups. AdUnitPlan calls startRequest with itself, tells
 * every group about the winner through onUnitReady, and calls onWinnerSelected only on the
 * winner's group. AdUnitEntry reports each result through onUnitFinished.
 */
package com.velvovik.internal.mediation

import com.velvovik.internal.content.AdLoadRequest
import com.velvovik.mediation.DebugUnit

/**
 * A group of ad units of a plan, run in turn for the plan's request.
 */
internal interface AdUnitGroup : DebugUnit {
    fun bindController(controller: AdUnitPlan)

    fun attachTo(plan: AdUnitPlan) {
        bindController(plan)
    }

    /**
     * Joins the unit identifiers with ", ", for example "a, b"; it is empty when there are no
     * units.
     */
    fun unitsName(): String = (0 until getUnitCount()).joinToString { getUnit(it).info.identifier }

    fun getUnitCount(): Int

    fun getUnit(position: Int): AdUnitEntry

    fun isFinished(): Boolean

    fun startRequest(controller: AdUnitPlan)

    fun onUnitReady(winner: AdUnitEntry)

    fun onUnitFinished(task: AdUnitEntry, isBid: Boolean)

    fun findCachedUnit(): AdUnitEntry?

    fun getCachedUnit(): AdUnitEntry? = findCachedUnit()

    fun resetResumeIndex()

    fun reset()

    fun onWinnerSelected(request: AdLoadRequest, winner: AdUnitEntry, runnerUp: AdUnitEntry?)

    /** Hands the [winner]'s ad to the plan's [request]. */
    fun deliverWinner(request: AdLoadRequest, winner: AdUnitEntry, runnerUp: AdUnitEntry?)
}
