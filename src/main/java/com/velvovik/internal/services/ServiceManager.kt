/*
 * Process-wide registry. It keeps the first app context it sees, tracks the last resumed Activity
 * through lifecycle callbacks, and holds tasks waiting for a context or an Activity in one list
 * that runWaiting posts all at once. It also creates network adapters by class name and one
 * MainAdAdapter per casId, both cached under locks.
 */
package com.velvovik.internal.services

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.cleversolutions.ads.AdNetwork
import com.velvovik.internal.impl.StubAdapter
import com.velvovik.internal.mediation.MainAdAdapter
import com.velvovik.internal.mediation.MediationDefaults
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.sdk.base.CASHandler
import java.lang.ref.WeakReference
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * The library's shared services: the app context and current Activity, the network adapters and
 * the main adapter of each casId.
 */
internal object ServiceManager : Application.ActivityLifecycleCallbacks {
    /**
     * Prices get two to four decimals and a dot whatever the device locale, with no grouping: 1.5
     * gives 1.50, 0.123456 gives 0.1235, and 1234.5 gives 1234.50.
     */
    @JvmField
    val formatForPrice = DecimalFormat("0.00##", DecimalFormatSymbols(Locale.US))

    @JvmField
    val adapters = Adapters()

    @JvmField
    val fallbackAds = FallbackAds()

    @Volatile
    var context: Context? = null
        private set
    private var activityRef: WeakReference<Activity>? = null
    private val mainAdapters = HashMap<String, MainAdAdapter>()
    private val waiting = ArrayList<Runnable>()

    val activity: Activity?
        get() = activityRef?.get()

    /** Keeps the app context, and the Activity when it is one; waiting tasks run once it is known. */
    fun bindContext(context: Context?) {
        if (context == null) return
        // Only the first context is kept; later calls can still report an Activity or release
        // waiting tasks.
        if (this.context == null) {
            val app = context.applicationContext ?: context
            this.context = app
            if (app is Application) app.registerActivityLifecycleCallbacks(this)
        }
        if (context is Activity) onActivityResumed(context)
        else runWaiting()
    }

    fun getAdapter(context: Context?, casId: String): MainAdAdapter {
        bindContext(context)
        // The casId of the latest call is the one recorded.
        MediationDefaults.casId = casId
        return synchronized(mainAdapters) { mainAdapters.getOrPut(casId) { MainAdAdapter(casId) } }
    }

    operator fun get(casId: String): MainAdAdapter? = synchronized(mainAdapters) { mainAdapters[casId] }

    /** Holds the [task] while there is no app context yet; it runs once there is one. */
    fun shouldPostponeRequest(task: Runnable): Boolean {
        synchronized(waiting) {
            // Once a context exists, the task isn't held and false is returned.
            if (context != null) return false
            waiting += task
        }
        return true
    }

    /** Holds the [task] until an Activity is known; false when none can be awaited here. */
    fun waitForActivity(task: Runnable): Boolean {
        // Only an Application context registers the lifecycle callbacks; with any other context no
        // Activity would be reported, so the task is refused.
        if (context !is Application) return false
        synchronized(waiting) { waiting += task }
        if (activity != null) runWaiting()
        return true
    }

    private fun runWaiting() {
        // The list is copied and cleared under the lock, and the copies are posted outside it.
        // Postponed requests and Activity waits share this list, so either event releases both.
        val tasks = synchronized(waiting) { ArrayList(waiting).also { waiting.clear() } }
        tasks.forEach { CASHandler.post(it) }
    }

    override fun onActivityResumed(activity: Activity) {
        // The weak reference lets a finished Activity be collected.
        activityRef = WeakReference(activity)
        runWaiting()
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Only the Activity held is cleared, so a late destroy of an old Activity doesn't drop a
        // newer resumed one.
        if (activityRef?.get() === activity) activityRef = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    /**
     * One adapter object per network, created from `com.velvovik.adapters.<Name>Adapter`; a
     * network without one gets the not-initialized stub.
     */
    class Adapters {
        private val created = HashMap<String, MediationAdapterBase>()

        fun getAdapter(sourceId: Int, net: String?): MediationAdapterBase {
            // The name comes from the source id, or from net when that is empty; a null net counts
            // as empty.
            val name = AdNetwork.getAdapterName(sourceId).ifEmpty { net.orEmpty() }
            return synchronized(created) {
                created.getOrPut(name) {
                    try {
                        Class.forName("com.velvovik.adapters.${name}Adapter")
                            .getDeclaredConstructor().newInstance() as MediationAdapterBase
                    } catch (e: Throwable) {
                        // Any failure, such as a missing class, the wrong type or a failing
                        // constructor, caches the shared stub under that name, so the lookup isn't
                        // retried.
                        StubAdapter.notInitialized
                    }
                }
            }
        }
    }

    /** The app's own ads shown when mediation fills nothing. */
    class FallbackAds {
        fun isEnabled(): Boolean = MediationDefaults.lastPageContent != null
    }
}
