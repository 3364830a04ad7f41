/*
 * Drives the initialization of one mediation adapter, which it holds only through a weak
 * reference. Callers set the app id, parameters and callbacks, then call buildAndInit. That binds
 * the adapter to this request and sets its status to 10, the only status onFailure accepts.
 * performInit runs inline, or is posted through CASHandler when called on the main thread. It
 * gathers app settings, prepares configurations, resolves the app id, validates, and calls
 * initAds. The adapter reports back through onSuccess or onFailure; both unbind the request and
 * notify the callbacks. Safety-timer, Activity-wait and retry tasks are posted through CASHandler.
 */
package com.velvovik.internal.content

import android.content.ActivityNotFoundException
import android.util.Log
import com.velvovik.internal.ErrorLogger
import com.velvovik.internal.AppSettings
import com.velvovik.internal.CallbackHolder
import com.velvovik.internal.mediation.MainAdAdapter
import com.velvovik.internal.mediation.MediationUnitInfo
import com.velvovik.internal.services.ServiceManager
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.api.MediationInitAdBuilder
import com.velvovik.mediation.api.MediationInitAdCallback
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationInitAdRequest
import com.velvovik.mediation.core.MediationParameters
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import java.lang.ref.WeakReference

internal class InitAdRequest(
    adapter: MediationAdapterBase,
    casId: String,
    val sourceId: Int,
    val sourceName: String?
) : InitRequestBase(casId), MediationInitAdRequest,
    MediationInitAdBuilder, Iterable<MediationParameters> {

    /**
     * Because the reference is weak, this request does not keep the adapter alive; once it is
     * collected, buildAndInit and performInit report the "Adapter instance is lost" failure.
     */
    val adapterRef = CallbackHolder(WeakReference(adapter))
    val adapter: MediationAdapterBase?
        get() = adapterRef.ref?.get()

    @JvmField
    var appId: String = ""
    var appSettings: AppSettings? = null
    val callbacks = ArrayList<MediationInitAdCallback>()

    override val appID: String
        get() = appId

    /**
     * The request iterates its own configurations through a ParamIterator built from appSettings,
     * sourceId and sourceName; appSettings is filled only in performInit, so any earlier iteration
     * passes null.
     */
    override val configurations: Iterable<MediationParameters>
        get() = this

    override fun addCallback(callback: MediationInitAdCallback): MediationInitAdBuilder {
        callbacks.add(callback)
        return this
    }

    override fun addParameter(key: String, value: Any): MediationInitAdBuilder {
        setParameter(key, value)
        return this
    }

    override fun buildAndInit() {
        val adapter = adapter
        if (adapter == null) {
            notifyFailure(
                AdError(
                    0,
                    "Adapter instance is lost"
                )
            )
            return
        }
        adapter.initRequestInternal = this
        // The status is set before posting, so a failure that arrives while the task waits is
        // still accepted by onFailure.
        adapter.status = 10
        if (CASHandler.isMainThread()) {
            CASHandler.post(createInitTask())
        } else {
            performInit()
        }
    }

    override fun getLogTag(): String {
        return "Initialization " + adapter?.logTag
    }

    override fun iterator(): Iterator<MediationParameters> {
        return ParamIterator(appSettings, sourceId, sourceName)
    }

    override fun migrateMediation(sourceId: Int): MediationInitAdBuilder {
        adapter?.migrateToMediation(sourceId)
        return this
    }

    override fun onFailure(error: AdError) {
        val adapter = adapter ?: return
        // A failure counts only while the status is 10; once onSuccess or an earlier failure has
        // changed it, later failures are only logged in debug mode.
        if (adapter.status != 10) {
            if (CAS.settings.debugMode) {
                Log.println(
                    Log.DEBUG,
                    "CAS.AI",
                    "${getLogTag()}: Failure called after callback already applied"
                )
            }
            return
        }
        super.onFailure(error)

        adapter.status = 1
        adapter.error = error
        adapter.initRequestInternal = null

        notifyFailure(error)

        // For code 0, restoreAdapter is posted with 30000, and for code 8 with 10000. Code 2 calls
        // onInitializeTimeout on a MediationAdapter and schedules nothing, as does any other code.
        val retryTime = when (error.code) {
            0 -> 30000
            8 -> 10000
            2 -> {
                if (adapter is MediationAdapter) {
                    try {
                        adapter.onInitializeTimeout()
                    } catch (e: Throwable) {
                        ErrorLogger.log(
                            e,
                            StringBuilder("\n"),
                            StringBuilder("${getLogTag()}: Timeout error"),
                            Log.ERROR,
                            "CAS.AI"
                        )
                    }
                }
                return
            }
            else -> return
        }

        CASHandler.post(retryTime) {
            restoreAdapter(this)
        }
    }

    override fun onSuccess() {
        val adapter = adapter ?: return
        if (CAS.settings.debugMode) {
            // A startTime of zero or less, meaning performInit never stamped it, is logged as 0
            // ms.
            val time = if (startTime <= 0) 0 else System.currentTimeMillis() - startTime
            Log.println(
                Log.DEBUG,
                "CAS.AI",
                "${getLogTag()}: Successes [$time ms]"
            )
        }

        cancelJob()
        adapter.status = 2
        adapter.error = null
        adapter.initRequestInternal = null

        // A success report is checked against isInitialized; if that returns false, the callbacks
        // get NOT_INITIALIZED while the status stays 2.
        if (adapter.isInitialized()) {
            for (callback in callbacks) {
                callback.onInitAdSuccess()
            }
            callbacks.clear()
        } else {
            val error = AdError.NOT_INITIALIZED
            adapter.error = error
            notifyFailure(error)
        }
    }

    override fun setAppId(value: String): MediationInitAdBuilder {
        appId = value
        return this
    }

    internal fun performInit() {
        val adapter = adapter
        if (adapter == null) {
            notifyFailure(
                AdError(
                    0,
                    "Adapter instance is lost"
                )
            )
            return
        }

        // Skip when the adapter was bound to another request
        if (adapter.initRequest != this) return

        // The status is set again because this may run from a posted or Activity-wait task after
        // the status changed.
        adapter.status = 10

        startTime = System.currentTimeMillis()

        // Only adapters other than MainAdAdapter read the main adapter's settings for this CAS id;
        // the main adapter keeps appSettings as it is.
        if (adapter !is MainAdAdapter) {
            // App settings of the main adapter for this CAS id
            val source = ServiceManager[casId]
            appSettings = source?.settings
        }

        // Prepare mediation
        if (adapter is MediationAdapter) {
            for (config in this) {
                try {
                    // The first configuration that casts becomes info. A failed cast is
                    // logged and the remaining configurations are still prepared.
                    if (info == null) {
                        info = config as MediationInfo
                    }
                    adapter.prepareSettings(config as MediationInfo)
                } catch (e: Throwable) {
                    ErrorLogger.log(
                        e,
                        StringBuilder("\n"),
                        StringBuilder("${adapter.logTag}: Prepare settings failed"),
                        Log.WARN,
                        "CAS.AI"
                    )
                }
            }
        }

        // The app id is resolved in this order: the value from setAppId, then adapter.appID, then
        // getAppId on info with appSettings. Info must be a MediationUnitInfo for that last cast
        // to succeed.
        if (appId.isEmpty()) {
            appId = adapter.appID
            if (info == null) {
                info = firstOrNull() as? MediationInfo
            }
            if (appId.isEmpty()) {
                info?.let { appId = (it as MediationUnitInfo).getAppId(appSettings) }
            }
        }
        adapter.setAppID(appId)

        if (CAS.settings.debugMode) {
            Log.println(
                Log.DEBUG,
                "CAS.AI",
                "${getLogTag()}: Begin $appId"
            )
        }

        // Validation
        if (adapter is MediationAdapter) {
            // An exception thrown while reading verifyError becomes the failure message; any
            // non-empty text fails the request with code 10 before initAds runs.
            val validation = try {
                adapter.verifyError
            } catch (e: Throwable) {
                e.toString()
            }

            if (!validation.isNullOrEmpty()) {
                onFailure(AdError(10, validation))
                return
            }
        }

        try {
            adapter.initAds(this)
            // The 10000 timer posts this request itself, and only for adapters other than
            // MainAdAdapter whose status is still 10 after initAds returns.
            if (adapter !is MainAdAdapter
                // If the initialization was not completed in synchronous mode,
                // set the safety timer to force fail the request if not completed
                && adapter.status == 10) {
                cancelJob()
                CASHandler.post(10000, this)
            }
        } catch (e: ActivityNotFoundException) {
            // Waiting for an Activity
            if (CAS.settings.debugMode) {
                Log.println(
                    Log.DEBUG,
                    "CAS.AI",
                    "${getLogTag()}: Delayed to wait Activity"
                )
            }
            // The retry task is handed to ServiceManager.waitForActivity; if that returns false,
            // it is reposted through CASHandler with 1000 instead.
            val task = createInitTask()
            if (!ServiceManager.waitForActivity(task)) {
                CASHandler.post(1000, task)
            }
        } catch (e: Throwable) {
            onFailure(
                if (e is NoClassDefFoundError || e is ClassNotFoundException) {
                    AdError(10, "SDK Not Found")
                } else ExceptionAdError("Initialize exception", e)
            )
        }
    }

    private fun createInitTask(): Runnable {
        return Runnable {
            performInit()
        }
    }

    fun initIfUsed() {
        // This overwrites info; when the first configuration is absent or is not a MediationInfo,
        // initialization is skipped entirely.
        info = firstOrNull() as? MediationInfo
        if (info == null) {
            if (CAS.settings.debugMode) {
                Log.println(
                    Log.VERBOSE,
                    "CAS.AI",
                    "${getLogTag()}: Early init disabled as not used adapter"
                )
            }
            return
        }
        buildAndInit()
    }

    private fun notifyFailure(error: AdError) {
        for (callback in callbacks) {
            callback.onInitAdFailure(error)
        }
        // A MainAdAdapter keeps its callbacks after a failure, so they are notified again on later
        // results; callbacks of other adapters are dropped.
        if (adapter !is MainAdAdapter) {
            callbacks.clear()
        }
    }

    companion object {

        /**
         * This only clears the error recorded by onFailure and does not start initialization
         * again.
         */
        private fun restoreAdapter(initRequest: InitAdRequest) {
            val adapter = initRequest.adapter
            if (adapter != null && adapter.error != null) {
                adapter.error = null
                if (CAS.settings.debugMode) {
                    Log.println(
                        Log.DEBUG,
                        "CAS.AI",
                        "${initRequest.getLogTag()}: Restored"
                    )
                }
            }
        }
    }
}
