/*
 * Keeps one shared wifi service alive while any activity of the app exists. onCreate builds the
 * service through the shared holder and registers this object for activity callbacks. Each created
 * activity rebuilds the service if an earlier teardown cleared it. Each destroyed activity lowers
 * a counter, and the service is torn down when the counter reaches zero.
 */
package norrario.firmware_update

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log

class ProCutterApplication : Application(), Application.ActivityLifecycleCallbacks {
    /**
     * Activities created minus activities destroyed; only the created and destroyed callbacks
     * change it.
     */
    private var mActivityCounter: Int = 0

    override fun onCreate() {
        ServiceHolder.wifiServiceHolder.initialize(
            this,
            AccessPointService::class.java,
            Constants.What.UPDATE_CONNECTION_STATE.ordinal
        )

        registerActivityLifecycleCallbacks(this)

        super.onCreate()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        mActivityCounter++

        if (ServiceHolder.wifiServiceHolder.wifiService == null) {
            // Rebuilds and rebinds the service after destroyWifiService has set it to null, for
            // example when a new activity starts in the same process after the last one was
            // destroyed.
            ServiceHolder.wifiServiceHolder.initialize(
                this,
                AccessPointService::class.java,
                Constants.What.UPDATE_CONNECTION_STATE.ordinal
            )
        }
    }

    override fun onActivityStarted(activity: Activity) {

    }

    override fun onActivityResumed(activity: Activity) {

    }

    override fun onActivityPaused(activity: Activity) {

    }

    override fun onActivityStopped(activity: Activity) {

    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    override fun onActivityDestroyed(activity: Activity) {
        mActivityCounter--
        Log.d(javaClass.simpleName, "Activity destroy counter $mActivityCounter")

        // Tear down the wifi service once the last activity is gone
        if (mActivityCounter <= 0) {
            Log.i(javaClass.simpleName, "Destroy wifi service")
            ServiceHolder.wifiServiceHolder.destroyWifiService(this)
        }
    }
}
