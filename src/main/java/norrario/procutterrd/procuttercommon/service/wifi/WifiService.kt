/*
 * Base class for wifi connection control, shared by the platform-specific subclasses. It also acts
 * as the ServiceConnection for a bound service: when the service binds, it stores that service's
 * connector as api and forwards bind events to an optional extra connection. Subclasses implement
 * the connect, remove and info methods and call updateConnectionState, which stores the state and
 * sends it as a Message to the bound service's handler. bindService must run before api can be
 * set. onDestroy closes the api socket's streams, removes the current network and unbinds.
 */
package norrario.procutterrd.procuttercommon.service.wifi

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.ConnectivityManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.IBinder
import android.os.Message
import android.util.Log

import java.io.IOException
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Collections

import norrario.procutterrd.procuttercommon.connector.ServiceApiConnector
import norrario.procutterrd.procuttercommon.connector.ServiceBinderApi

/**
 * updateConnectionStateOrdinal becomes the what field of every state message, so the receiving
 * handler must check for the same value.
 */
abstract class WifiService<T : ServiceApiConnector>(context: Context, private val updateConnectionStateOrdinal: Int) : ServiceConnection {
    /**
     * Null until onServiceConnected and again after onServiceDisconnected, so every use goes
     * through safe calls.
     */
    var api: T? = null
    /**
     * Holds a single connection; a second registerServiceConnection replaces the first.
     */
    private var mDecoratorServiceConnection: ServiceConnection? = null
    /**
     * Starts as DISCONNECTED; only updateConnectionState changes it.
     */
    var connectionState = ConnectionState.DISCONNECTED
        private set

    protected val mWifiManager: WifiManager
    protected val mConnectivityManager: ConnectivityManager

    init {
        mWifiManager = context.applicationContext
            .getSystemService(Context.WIFI_SERVICE) as WifiManager

        mConnectivityManager = context.applicationContext
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    abstract fun getWifiInfo(): WifiInfo?
    abstract fun isConnected(): Boolean
    abstract fun setWifiEnabled(enabled: Boolean): Unit
    abstract fun removeNetwork(networkId: Int, ssid: String): Boolean

    abstract fun connectExistingNetwork(ssid: String, doneCallback: (ConnectionResult) -> Unit)

    abstract fun connectNewNetwork(bssid: String, ssid: String, password: String, doneCallback: (ConnectionResult) -> Unit)

    val isWifiEnabled: Boolean
        get() = mWifiManager.isWifiEnabled

    /**
     * Example: if the reported SSID is "Cutter" with quotes, the first and last characters are
     * dropped, and the result Cutter is compared with ssid. isConnected must also be true. A null
     * WifiInfo gives false.
     */
    fun isConnectedToSSID(ssid: String): Boolean {
        val wifiInfo = getWifiInfo()
        var currentSSID = wifiInfo?.ssid
        // The reported SSID may be wrapped in quotes
        if (currentSSID != null && currentSSID.startsWith("\"")) {
            currentSSID = currentSSID.substring(1, currentSSID.length - 1)
        }

        return isConnected() && currentSSID == ssid
    }

    val scanResults: List<ScanResult>
        get() = mWifiManager.scanResults

    open fun startScan() {
        mWifiManager.startScan()
    }

    /**
     * Default is an empty list; subclasses may override it.
     */
    open fun getConfiguredNetworks(): List<WifiConfiguration> = listOf()

    fun <T> bindService(context: Context, serviceClass: Class<T>) {
        val intent = Intent(context, serviceClass)
        // BIND_AUTO_CREATE creates the service if it is not running, and this object receives the
        // connect and disconnect callbacks.
        context.bindService(intent, this, Context.BIND_AUTO_CREATE)
    }

    fun registerServiceConnection(serviceConnection: ServiceConnection) {
        mDecoratorServiceConnection = serviceConnection
    }

    fun onDestroy(context: Context) {
        val wifiInfo = getWifiInfo()

        // A networkId of -1 means there is no current network, so nothing is closed or removed,
        // but the service is still unbound below.
        if (wifiInfo != null && wifiInfo.networkId != -1) {
            Log.d(javaClass.simpleName,
                String.format("Connection is: %d", wifiInfo.networkId)
            )

            Log.d(javaClass.simpleName, api?.client().toString())
            // Close the client streams and socket before removing the network
            try {
                // Output, input and socket are closed in nested finally blocks, so an IOException
                // on one still lets the next one close.
                if (api?.client()?.getOutputStream() != null) {
                    api?.client()?.getOutputStream()?.close()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                try {
                    if (api?.client()?.getInputStream() != null) {
                        api?.client()?.getInputStream()?.close()
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                } finally {
                    try {
                        if (api?.client() != null) {
                            api?.client()?.close()
                        }
                    } catch (ee: IOException) {
                        ee.printStackTrace()
                    }
                }
            }

            // Runs only after the socket has been closed, whether or not any of the closes failed.
            removeNetwork(wifiInfo.networkId, wifiInfo.ssid)
        }

        // Android does not call onServiceDisconnected for an explicit unbind, so api keeps its
        // last value here.
        context.unbindService(this)
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        // Unchecked cast: the binder must implement ServiceBinderApi, or a ClassCastException is
        // thrown. api is set before the extra connection is notified, so that connection can
        // already read it.
        api = (service as ServiceBinderApi<T>).getApi()
        mDecoratorServiceConnection?.onServiceConnected(name, service)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        this.api = null
        mDecoratorServiceConnection?.onServiceDisconnected(name)
    }

    protected fun updateConnectionState(connectionState: ConnectionState) {
        this.connectionState = connectionState
        // If api or its handler is null, the message is dropped, but the stored connectionState is
        // still updated.
        val connectionStateMessage = Message()
        connectionStateMessage.what = updateConnectionStateOrdinal
        connectionStateMessage.obj = this.connectionState

        api?.serviceHandler()?.sendMessage(connectionStateMessage)
    }

    /**
     * Returns the first non-loopback address whose text has no colon, which excludes textual IPv6
     * addresses. When several qualify, interface order decides. Returns null if none is found or
     * if listing the interfaces fails.
     */
    fun getIpv4IpAddress(): String? {
        try {
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (i in interfaces) {
                val addrList = Collections.list(i.inetAddresses)
                for (addr in addrList) {
                    if (!addr.isLoopbackAddress) {
                        var sAddr = addr.hostAddress
                        val isIPv4 = sAddr != null && sAddr.indexOf(':') < 0

                        if (isIPv4) return sAddr
                    }
                }
            }
        } catch (e: SocketException) {
            e.printStackTrace()
            Log.w(javaClass.simpleName, "Could not get Network interfaces.")
        }

        return null
    }
}
