/*
 * Lazily creates one WifiService per holder. On API level 29 and above it picks the
 * ConnectivityManager-based implementation, below that the WifiManager-based one, and binds the
 * new service to the given service class at once. destroyWifiService tears the service down and
 * clears it, so a later initialize builds and binds a fresh one.
 */
package norrario.procutterrd.procuttercommon.service.wifi

import android.content.Context
import android.os.Build

import norrario.procutterrd.procuttercommon.connector.ServiceApiConnector
import norrario.procutterrd.procuttercommon.service.wifi.implementation.ConnectivityManagerImpl
import norrario.procutterrd.procuttercommon.service.wifi.implementation.WifiManagerImpl

class WifiServiceHolder<Y : ServiceApiConnector> {
    var wifiService: WifiService<Y>? = null

    fun <T> initialize(context: Context, serviceClass: Class<T>, updateConnectionStateOrdinal: Int) {
        // Repeated calls keep the existing instance and ignore the new arguments.
        if(wifiService == null) {
            wifiService = createWifiService(context, serviceClass, updateConnectionStateOrdinal)
        }
    }

    private fun <T> createWifiService(context: Context, serviceClass: Class<T>, updateConnectionStateOrdinal: Int): WifiService<Y> {
        //Android Q introduced a new WiFi API
        val wifiService: WifiService<Y> = if(Build.VERSION.SDK_INT >= 29)
            ConnectivityManagerImpl(context, updateConnectionStateOrdinal)
        else
            WifiManagerImpl<Y>(context, updateConnectionStateOrdinal)

        wifiService.bindService(context, serviceClass)
        return wifiService
    }

    fun destroyWifiService(context: Context) {
        wifiService?.onDestroy(context)
        wifiService = null
    }
}
