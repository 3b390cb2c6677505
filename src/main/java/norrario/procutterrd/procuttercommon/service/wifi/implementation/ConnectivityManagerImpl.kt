/*
 * Connects to Wi-Fi networks by issuing ConnectivityManager network requests built around a
 * WifiNetworkSpecifier, then binds the process to the network the platform grants. Each connect
 * call first releases any earlier request, marks the state CONNECTING, stores the caller's
 * completion and hands one shared callback to requestNetwork. That callback reports the outcome:
 * onAvailable marks CONNECTED, binds the process and answers SUCCESS, while onUnavailable answers
 * ERROR. Both onLost and onUnavailable unbind the process and unregister the callback, so the next
 * request can reuse it. On API S and later, getWifiInfo returns the WifiInfo cached from
 * capability updates instead of asking WifiManager.
 */
package norrario.procutterrd.procuttercommon.service.wifi.implementation

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.net.wifi.WifiNetworkSuggestion
import android.os.Build
import android.util.Log
import android.widget.Toast
import norrario.procutterrd.procuttercommon.R
import norrario.procutterrd.procuttercommon.connector.ServiceApiConnector
import norrario.procutterrd.procuttercommon.service.wifi.ConnectionResult
import norrario.procutterrd.procuttercommon.service.wifi.ConnectionState
import norrario.procutterrd.procuttercommon.service.wifi.WifiService

class ConnectivityManagerImpl<T : ServiceApiConnector> constructor(
    context: Context,
    updateConnectionStateOrdinal: Int,
) : WifiService<T>(context, updateConnectionStateOrdinal) {
    companion object {
        /**
         * Timeout in milliseconds (60 s) for requests for new networks; if no matching network is
         * granted in that time, the platform calls onUnavailable, which answers ERROR.
         */
        const val CONNECT_TIMEOUT = 60000
    }

    private val mToastNoWifi: Toast
    /**
     * One callback instance serves every request. From API S on, it is built with
     * FLAG_INCLUDE_LOCATION_INFO so the WifiInfo delivered in onCapabilitiesChanged keeps
     * location-sensitive fields such as the SSID.
     */
    private val mNetworkCallback = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
        CallbackImpl()
    } else {
        CallbackImpl(ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO)
    }

    /**
     * Set by each connect call and cleared right after it is invoked, so one request gives its
     * caller at most one result.
     */
    private var mCompletion: ((ConnectionResult) -> Unit)? = null
    /**
     * Filled by onCapabilitiesChanged and reset to null in onLost; only read on API S and later.
     */
    private var mWifiInfo: WifiInfo? = null

    init {
        mToastNoWifi = Toast.makeText(context, R.string.wifi_enabled_error, Toast.LENGTH_LONG)
        Log.i(javaClass.simpleName, "Initializing WifiService with ConnectivityManager implementation.")
    }

    override fun connectNewNetwork(bssid: String, ssid: String, password: String, doneCallback: (ConnectionResult) -> Unit) {
        releaseRequest()
        updateConnectionState(ConnectionState.CONNECTING)
        // An earlier completion is overwritten without being invoked, because releaseRequest has
        // already unregistered the callback that would have answered it.
        mCompletion = doneCallback
        val specifier = WifiNetworkSpecifier.Builder()
                .setSsid(fixSsid(ssid))
                .setWpa2Passphrase(password).build()
        // Removing the internet capability lets a network without internet access satisfy the
        // request.
        val request = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
                .setNetworkSpecifier(specifier).build()

        Log.i(javaClass.simpleName, "Trying to connect")
        // Returns at once; the result arrives later in CallbackImpl.
        mConnectivityManager.requestNetwork(request, mNetworkCallback, CONNECT_TIMEOUT)
    }

    override fun connectExistingNetwork(
        ssid: String,
        doneCallback: (ConnectionResult) -> Unit,
    ) {
        releaseRequest()
        updateConnectionState(ConnectionState.CONNECTING)
        mCompletion = doneCallback
        val specifier = WifiNetworkSpecifier.Builder()
                .setSsid(fixSsid(ssid))
                .build()
        val request = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifier).build()

        Log.i(javaClass.simpleName, "Trying to connect")
        // No timeout and no passphrase here, so the specifier matches by SSID alone and the
        // request stays pending until the platform grants or rejects it.
        mConnectivityManager.requestNetwork(request, mNetworkCallback)
    }

    override fun isConnected(): Boolean {
        return connectionState == ConnectionState.CONNECTED
    }

    override fun getWifiInfo(): WifiInfo? {
        // Below S this is the live WifiManager value; from S on it is null until the first
        // capability update and again after a loss.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return mWifiManager.connectionInfo
        } else {
            return mWifiInfo
        }
    }

    override fun removeNetwork(networkId: Int, ssid: String): Boolean {
        val fixedSsid = fixSsid(ssid)
        val wifiInfo = getWifiInfo()
        // If the network being removed is the current one, the process is unbound first so its
        // traffic is no longer routed there. For example, "\"Lab\"" and "Lab" both reduce to Lab
        // and match.
        if(wifiInfo?.ssid != null) {
            if (fixSsid(wifiInfo.ssid) == fixedSsid) {
                mConnectivityManager.bindProcessToNetwork(null)
            }
        }
        val suggestion = WifiNetworkSuggestion.Builder()
            .setSsid(fixedSsid)
            .build()
        // Removes the suggestion with the same SSID; returns true only on the success status.
        return mWifiManager.removeNetworkSuggestions(listOf(suggestion)) == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS
    }

    override fun setWifiEnabled(enabled: Boolean) {
        // Wi-Fi is not switched on here; the user is only told by toast. A request to disable does
        // nothing.
        if (enabled && !isWifiEnabled) {
            Log.w(javaClass.simpleName, "Wifi should be enabled, but is not. Inform user to enable.")
            mToastNoWifi.show()
        }
    }

    /**
     * The one callback stays registered from an earlier request until onLost or onUnavailable (the
     * state is DISCONNECTED then), and the platform refuses it again before it is released.
     */
    private fun releaseRequest() {
        if (connectionState != ConnectionState.DISCONNECTED) {
            mConnectivityManager.unregisterNetworkCallback(mNetworkCallback)
        }
    }

    private fun fixSsid(ssid: String): String {
        // Drops the first and last character when the SSID starts with a quote: "\"Lab\"" becomes
        // Lab, and an unquoted SSID is returned unchanged.
        return if (ssid.startsWith("\"")) ssid.substring(1, ssid.length - 1) else ssid
    }

    private inner class CallbackImpl : ConnectivityManager.NetworkCallback {
        constructor() : super()
        constructor(flag: Int) : super(flag)

        override fun onAvailable(network: Network) {
            updateConnectionState(ConnectionState.CONNECTED)
            Log.i(javaClass.simpleName, "onAvailable: $network")
            // Binding routes the app's sockets over this network even when it is not the system
            // default.
            mConnectivityManager.bindProcessToNetwork(network)
            mCompletion?.let {
                it.invoke(ConnectionResult.SUCCESS)
                mCompletion = null
            }
            super.onAvailable(network)
        }

        override fun onLost(network: Network) {
            updateConnectionState(ConnectionState.DISCONNECTED)
            mConnectivityManager.bindProcessToNetwork(null)
            mWifiInfo = null
            Log.i(javaClass.simpleName, "onLost: $network")
            // Unregistering here frees the callback for the next request, which is why
            // releaseRequest skips the call once the state is DISCONNECTED.
            mConnectivityManager.unregisterNetworkCallback(this)
            super.onLost(network)
        }

        override fun onUnavailable() {
            updateConnectionState(ConnectionState.DISCONNECTED)
            Log.i(javaClass.simpleName, "onUnavailable")
            mConnectivityManager.bindProcessToNetwork(null)
            mCompletion?.let {
                it.invoke(ConnectionResult.ERROR)
                mCompletion = null
            }
            mConnectivityManager.unregisterNetworkCallback(this)
            super.onUnavailable()
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities)
            // The safe cast yields null when the transport info is not a WifiInfo.
            mWifiInfo = networkCapabilities.transportInfo as? WifiInfo
        }
   }
}
