/*
 * Connects to Wi-Fi through the legacy WifiManager configuration API and learns the outcome from
 * system broadcasts. connectNewNetwork adds and enables a WPA-PSK configuration, then stores the
 * target SSID and the completion. The receiver, registered at construction, turns an
 * authentication error into WRONG_CREDENTIALS. When a CONNECTED network-state broadcast names the
 * target SSID while the state is CONNECTING, dispatchOrWait polls ConnectivityManager every 100 ms
 * until a connected Wi-Fi network appears. It then marks CONNECTED, binds the process and answers
 * SUCCESS, or after its retries answers ERROR. The retry counter, target SSID and completion are
 * shared by the connect call, the receiver and the polling loop, and all of them run on the main
 * thread.
 */
package norrario.procutterrd.procuttercommon.service.wifi.implementation

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkInfo
import android.net.wifi.SupplicantState
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Handler
import android.util.Log
import norrario.procutterrd.procuttercommon.connector.ServiceApiConnector
import norrario.procutterrd.procuttercommon.service.wifi.ConnectionResult
import norrario.procutterrd.procuttercommon.service.wifi.ConnectionState
import norrario.procutterrd.procuttercommon.service.wifi.WifiService

/**
 * WifiService implementation based only on the WifiManager; the network state is tracked via broadcasts.
 */
class WifiManagerImpl<T : ServiceApiConnector> constructor(
    context: Context,
    updateConnectionStateOrdinal: Int,
) : WifiService<T>(context, updateConnectionStateOrdinal) {
    companion object {
        /**
         * Together with DELAY_FOR_TRY this bounds polling: counter values 0 to 19 each allow one
         * check, and the call after the twentieth check times out, so the wait lasts about 20 ×
         * 100 ms = 2 s.
         */
        const val MAX_CONNECTION_RETRY = 20
        const val DELAY_FOR_TRY = 100L
    }

    /**
     * Zero when idle and positive while polling, so further CONNECTED broadcasts cannot start a
     * second polling loop.
     */
    private var mConnectionTry: Int = 0
    /**
     * Stored without quotes; the receiver compares it with the current SSID after stripping its
     * quotes.
     */
    private var mTargetSSID: String? = null
    private var mCompletion: ((ConnectionResult) -> Unit)? = null

    private val mHandler: Handler
    private val mBroadcastReceiver = BroadcastReceiverImpl()

    init {
        // The handler uses the main looper, so delayed retries run on the same thread that
        // delivers the broadcasts and never race them.
        mHandler = Handler(context.mainLooper)
        Log.i(javaClass.simpleName, "Initializing WifiService with WifiManager only implementation.")

        val filter = IntentFilter()
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)

        context.registerReceiver(mBroadcastReceiver, filter)
    }

    override fun connectNewNetwork(bssid: String, ssid: String, password: String, doneCallback: (ConnectionResult) -> Unit) {
        Log.i(javaClass.simpleName, "Try to connect.")
        updateConnectionState(ConnectionState.CONNECTING)

        // Resetting the counter to 0 allows the receiver to start polling for this attempt.
        mConnectionTry = 0
        mTargetSSID = ssid
        mCompletion = doneCallback

        val wifiConfig = WifiConfiguration()
        // WifiConfiguration expects the SSID and the passphrase in double quotes, so Lab is stored
        // as "\"Lab\"".
        wifiConfig.SSID = "\"" + ssid + "\""
        wifiConfig.priority = 1
        wifiConfig.status = WifiConfiguration.Status.ENABLED
        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN)
        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA) // For WPA
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP)
        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP)
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40)
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104)
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP) // For WPA
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP)
        wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN)
        wifiConfig.preSharedKey = "\"" + password + "\""

        val networkId = mWifiManager.addNetwork(wifiConfig)
        // True here only means the enable request was accepted; success or failure is reported
        // later by the receiver.
        if (!mWifiManager.enableNetwork(networkId, true)) {
            updateConnectionState(ConnectionState.DISCONNECTED)
            doneCallback(ConnectionResult.ERROR)
            mCompletion = null
        }
    }

    override fun connectExistingNetwork(ssid: String, doneCallback: (ConnectionResult) -> Unit) {
        var success = false
        // Answers doneCallback synchronously; it sets neither mCompletion nor the state, so the
        // receiver reports nothing for this path.
        for (configuredNetwork in mWifiManager.configuredNetworks) {
            if (configuredNetwork.SSID == null) {
                continue
            }
            // Configured SSIDs are quoted, as connectNewNetwork stores them.
            if (configuredNetwork.SSID.equals("\"" + ssid + "\"", ignoreCase = true)) {
                val id = mWifiManager.addNetwork(configuredNetwork)
                // Disconnects, enables the network with disableOthers set, then reconnects so the
                // device switches to it.
                mWifiManager.disconnect()
                success = mWifiManager.enableNetwork(id, true)
                mWifiManager.reconnect()
            }
        }
        if (success) {
            doneCallback(ConnectionResult.SUCCESS)
        } else {
            doneCallback(ConnectionResult.ERROR)
        }
    }

    override fun isConnected(): Boolean {
        val wifiInfo: WifiInfo = mWifiManager.connectionInfo
        // Only a completed association counts as connected, not scanning or associating.
        return wifiInfo.supplicantState == SupplicantState.COMPLETED
    }

    override fun getWifiInfo(): WifiInfo? {
        return mWifiManager.connectionInfo
    }

    override fun getConfiguredNetworks(): List<WifiConfiguration> {
        return mWifiManager.configuredNetworks
    }

    override fun removeNetwork(networkId: Int, ssid: String): Boolean {
        // -1 stands for no known id; in that case the method returns false without calling
        // WifiManager.
        return if (networkId != -1) mWifiManager.removeNetwork(networkId) else false
    }

    override fun setWifiEnabled(enabled: Boolean) {
        mWifiManager.isWifiEnabled = enabled
    }

    // Inner class for wifi change receiver
    private inner class BroadcastReceiverImpl: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent == null) {
                return
            }

            if(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION == intent.action) {
                // The extra defaults to -1 when it is absent, so ordinary supplicant state changes
                // never match ERROR_AUTHENTICATING. The check only acts while a completion is
                // pending.
                val state = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1)
                if (mCompletion != null && state == WifiManager.ERROR_AUTHENTICATING) {
                    Log.i(javaClass.simpleName, "Supplicant state is error, invalid credentials.")
                    updateConnectionState(ConnectionState.DISCONNECTED)
                    mCompletion?.let {
                        // The completion is cleared before it is invoked, so a connect call made
                        // from inside it can set a new one without it being lost.
                        mCompletion = null
                        it(ConnectionResult.WRONG_CREDENTIALS)
                    }
                }
            }

            if (WifiManager.NETWORK_STATE_CHANGED_ACTION == intent.action) {
                val info = intent.getParcelableExtra<NetworkInfo>(WifiManager.EXTRA_NETWORK_INFO)
                val networkState: NetworkInfo.State? = info?.state
                Log.i(javaClass.simpleName, "New Network State: $networkState")
                Log.d(javaClass.simpleName, "New Network State: $info")
                Log.d(javaClass.simpleName, "New Network State (connected): ${info?.isConnected}")

                // Acts only during a connect attempt. The SSID is unquoted the same way
                // connectNewNetwork stored it, and a null SSID becomes an empty string.
                if (networkState == NetworkInfo.State.CONNECTED && connectionState == ConnectionState.CONNECTING) {
                    val wifiInfo = getWifiInfo()
                    val wifiSsid: String? = wifiInfo?.ssid
                    val currentSsid: String = if (wifiSsid != null && wifiSsid.startsWith("\"")) {
                        wifiSsid.substring(1, wifiSsid.length - 1)
                    } else {
                        wifiSsid ?: ""
                    }

                    if (currentSsid == mTargetSSID && mConnectionTry <= 0) {
                        this.dispatchOrWait()
                    }
                }
                // Disconnect broadcasts change the state only outside a connect attempt, so
                // transient drops while associating do not abort it.
                if (connectionState != ConnectionState.CONNECTING) {
                    if (networkState == NetworkInfo.State.DISCONNECTING || networkState == NetworkInfo.State.DISCONNECTED) {
                        updateConnectionState(ConnectionState.DISCONNECTED)
                    }
                }
            }
        }

        fun dispatchOrWait() {
            Log.d(javaClass.simpleName, "Check if network is ready.")

            // Post-increment: a counter of 20 times out, while 0 to 19 go on and leave it one
            // higher.
            if (mConnectionTry++ >= MAX_CONNECTION_RETRY) {
                Log.d(javaClass.simpleName, "Timeout for waiting for network.")
                mConnectionTry = 0
                updateConnectionState(ConnectionState.DISCONNECTED)
                mCompletion?.let {
                    mCompletion = null
                    it(ConnectionResult.ERROR)
                }
                return
            }

            // The connected Wi-Fi network, not the default one: mobile data stays the default while
            // the device's Wi-Fi has no internet.
            val network: Network? = mConnectivityManager.allNetworks.firstOrNull {
                val wifi = mConnectivityManager.getNetworkInfo(it)
                wifi?.type == ConnectivityManager.TYPE_WIFI && wifi.isConnected
            }
            val info: NetworkInfo? = network?.let { mConnectivityManager.getNetworkInfo(it) }
            Log.d(javaClass.simpleName, "New Network State (service): $info")
            if (info == null) {
                Log.d(javaClass.simpleName, "Network not ready, waiting.")
                // The counter is kept, so each retry uses up one of the MAX_CONNECTION_RETRY
                // attempts.
                mHandler.postDelayed({ this.dispatchOrWait() }, DELAY_FOR_TRY)
            } else {
                Log.d(javaClass.simpleName, "Network ready, moving on.")
                mConnectionTry = 0
                updateConnectionState(ConnectionState.CONNECTED)

                // The process is bound only when a caller is still waiting for the result.
                mCompletion?.let {
                    mConnectivityManager.bindProcessToNetwork(network)
                    mCompletion = null
                    it(ConnectionResult.SUCCESS)
                }
            }
        }
   }
}
