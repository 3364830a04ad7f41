package com.velvovik.mediation

import android.util.Log
import com.velvovik.internal.ExceptionLog
import com.velvovik.internal.services.AppMetaData
import com.velvovik.internal.threads.ActionTarget
import com.velvovik.internal.threads.PostedAction
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS
import org.json.JSONException

abstract class ObsoleteMediationAdapter : MediationAdapterBase(), ActionTarget, DebugUnit {

    internal var cachedLogTag: String? = null

    override fun getLogTag(): String {
        // This is cached lazily from the runtime class's simple name, so each subclass gets
        // its own tag. A value already stored in cachedLogTag takes precedence.
        var tag = cachedLogTag
        if (tag == null) {
            tag = javaClass.simpleName
            cachedLogTag = tag
        }
        return tag
    }

    /**
     * User ID from CAS targeting options, empty when not set
     */
    @Deprecated(
        "Use CAS.targetingOptions.userID property instead",
        ReplaceWith("CAS.targetingOptions.userID.orEmpty()", "com.cleversolutions.ads.android.CAS")
    )
    val userID: String
        get() = CAS.targetingOptions.userID ?: ""

    /**
     * Using custom in-app property by given [key]
     */
    fun getMetaData(key: String): String? {
        return try {
            // A non-String value fails the cast, and that failure, like any other, is logged and
            // returns null.
            AppMetaData.properties.get(key) as String?
        } catch (e: Throwable) {
            ExceptionLog.error(e, "Get CAS Metadata: ", "CAS.AI", e)
            null
        }
    }

    /**
     * Send message to log when in debug mode
     */
    @Deprecated(
        "Use inline log function with lambda parameter instead.",
        ReplaceWith("log { message }", "com.velvovik.internal.log")
    )
    fun log(message: String) {
        // Messages are dropped unless debug mode is on. warning() logs regardless.
        if (CAS.settings.debugMode) {
            Log.println(Log.DEBUG, "CAS.AI", "$logTag: $message")
        }
    }

    abstract override fun doAction(action: PostedAction)

    @Throws(JSONException::class)
    open fun initBidding(
        adType: Int,
        info: MediationInfo,
        adSize: AdSize?
    ): BiddingUnit? = null

    /**
     * The defaults throw NotImplementedError, which is an Error and not an Exception. Subclasses
     * must override each format they support.
     */
    @Throws(JSONException::class)
    open fun initInterstitial(info: MediationInfo): MediationAgent {
        throw NotImplementedError()
    }

    @Throws(JSONException::class)
    open fun initRewarded(info: MediationInfo): MediationAgent {
        throw NotImplementedError()
    }

    @Throws(JSONException::class)
    open fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
        throw NotImplementedError()
    }

    @Deprecated(message = "No longer support")
    fun lockInitializeNetwork(network: String) {
        // Do nothing
    }

    @Deprecated(message = "No longer support")
    fun unlockInitializeNetwork(network: String) {
        // Do nothing
    }

    @Deprecated(message = "No longer support")
    fun isAvoidAndroid8ANRAllowed(): Boolean {
        return false
    }

    /**
     * Warning message to log
     */
    fun warning(message: String) {
        Log.println(Log.WARN, "CAS.AI", "$logTag: $message")
    }

    /**
     * Informs that initialize is completed.
     * @param error `null` - Initialize is successful, otherwise error message
     * @param delay Delay before the init callback is posted
     */
    @Deprecated(message = "Use onInitCompleted() instead")
    fun onInitialized(error: String? = null, delay: Int = 10) {
        // The callback is posted after the given delay. A null error means success, and any
        // message is wrapped as AdError code 7.
        CASHandler.post(delay, PostedAction(37, this,
            error?.let { AdError(7, it) }, Unit))
    }
}
