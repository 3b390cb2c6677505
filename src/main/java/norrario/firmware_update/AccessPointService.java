/*
 * Runs as a bound Android service that routes messages between a background worker, the screens'
 * handlers and a Wi-Fi scan receiver. onCreate makes a main-looper handler with this service as
 * its callback, starts a HandlerThread for a BackgroundHandler that reports back through that
 * handler, and registers a receiver for scan results and location mode changes. handleMessage
 * turns msg.what into a Constants.What and forwards copies to the background, activity or update
 * handler, depending on the command. The receiver rebuilds the shared device adapter from each
 * scan, keeping only SSIDs that contain "PC" and marking the one the phone is joined to. The
 * activity and update handlers are set by registration; until then, or after removal, messages
 * meant for them are dropped.
 */
package norrario.firmware_update;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.net.Socket;
import java.util.List;

import norrario.firmware_update.data.RemoteContainer;
import norrario.procutterrd.procuttercommon.connector.ServiceBinderApi;
import norrario.procutterrd.procuttercommon.service.wifi.ConnectionState;
import norrario.procutterrd.procuttercommon.service.wifi.WifiService;

/**
 * This class represents the background operator, that is used to perform the network functions.
 */
public class AccessPointService extends Service implements ServiceApi, Handler.Callback {
    private final static String TAG = "AccessPointService";
    /**
     * Latest results from the Wi-Fi service, replaced on every scan broadcast that passes the
     * permission and empty-while-connecting checks.
     */
    private List<ScanResult> scanListResult;
    /**
     * Overwritten for every scanned entry, so after a scan it holds the last SSID seen, whether or
     * not it contains "PC".
     */
    public String fSSID;
    /**
     * Set only for entries whose SSID contains "PC", so this and mRSSI hold values from the last
     * matching entry.
     */
    public String fBSSID;
    public int mRSSI;
    /**
     * The device built for the last matching scan entry; the same object is added to the adapter
     * when its name is new.
     */
    public WifiDevice wifiDevice;

    /**
     * Fetched in onCreate before the receiver is registered, since onReceive and the adapter both
     * depend on it.
     */
    private WifiService<ServiceApi> mWifiService;
    private WifiManager mWifiManager;
    ///< Message handler for messages received from socket SenderService
    private Handler serviceHandler;
    ///< Message handler for messages received from background worker
    private BackgroundHandler backgroundHandler;
    ///< Message handler for "low-level" messages, e.g. from SocketCommunicationService
    private Handler activityHandler;
    ///< Message handler for view holder, updates view
    private Handler updateHandler;
    ///< Array adapter to send to list view
    private WifiArrayAdapter newDevices;
    ///< WiFi connection state
    private Constants.WifiState wifiState;
    /**
     * Registered in onCreate and unregistered in onDestroy; both calls use this one instance.
     */
    public WifiReceiver receiver;
    private int
            currentNetworkID;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be assigned before registerReceiver below, because a scan broadcast handled by the
        // receiver reads it at once.
        mWifiService = ServiceHolder.INSTANCE.getWifiServiceHolder().getWifiService();
        // init "service" message handler, to be used within background thread
        serviceHandler = new Handler(Looper.getMainLooper(), this);

        // init background tasks processor
        HandlerThread backgroundWorker = new HandlerThread("BackgroundHandler");
        // The thread has to run before BackgroundHandler is built, since its looper only exists
        // once the thread has started.
        backgroundWorker.start();
        // The worker gets serviceHandler so its results come back through handleMessage on the
        // main thread.
        backgroundHandler = new BackgroundHandler(backgroundWorker, serviceHandler, getApplicationContext());
        receiver = new WifiReceiver();
        registerReceiver(receiver, receiver.getFilter());
    }

    @Override
    public void onDestroy() {
        // Drops messages still queued for this handler so none are routed after teardown.
        serviceHandler.removeCallbacksAndMessages(null);
        unregisterReceiver(receiver);
        serviceHandler = null;
        // Quitting the looper ends the worker thread and discards its pending messages; remote,
        // client and setStopFlag must not be called after this.
        backgroundHandler.getLooper().quit();
        backgroundHandler = null;
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        // Guards the array lookup below: a what of -1 or of values().length becomes INVALID, which
        // falls to default and is ignored.
        if(msg.what < 0 || msg.what >= Constants.What.values().length) {
            // if what is not contained in known Type, this will fall through
            // without effect
            msg.what = Constants.What.INVALID.ordinal();
        }
        // Senders must put Constants.What ordinals in what, because the ordinal is the only link
        // from the number to the command.
        Constants.What command = Constants.What.values()[msg.what];
        Log.d(TAG, String.format("handling command: %s, message: %s", command.name(), String.valueOf(msg)));
        switch (command) {
            // Messages relayed from activity ...
            case SWITCH_TO_LOGIN:
                // just forward
                if(updateHandler != null) {
                    // A copy is sent because the looper recycles msg once handleMessage returns,
                    // which would clear an original passed on.
                    updateHandler.sendMessage(Message.obtain(msg));
                }
                break;
            case CLOSE_SOCKET:
                // Clears queued messages on the main-thread handlers first, so updates queued
                // before the close do not reach the screens after it; only then is the close
                // passed to the worker.
                serviceHandler.removeCallbacksAndMessages(null);
                if(updateHandler != null) {
                    updateHandler.removeCallbacksAndMessages(null);
                }
                if(activityHandler != null) {
                    activityHandler.removeCallbacksAndMessages(null);
                }
                if(backgroundHandler != null) {
                    backgroundHandler.sendMessage(Message.obtain(msg));
                }
                break;
            case CONFIG_DEVICE:
            // Socket setup and device configuration are done only on the worker thread.
            case OPEN_SOCKET:
                if(backgroundHandler != null) {
                    backgroundHandler.sendMessage(Message.obtain(msg));
                }
                break;
            case DISCONNECT_FROM_DEVICE:
                if(backgroundHandler != null) {
                    backgroundHandler.sendMessage(Message.obtain(msg));
                }
                break;
            // Messages relayed from SocketCommunication
            case TIMEOUT_EXCEPTION:
            case SOCKET_CLOSED:
            case UPDATE_SOCKET_STATE:
            case UPDATE_CONNECTION_STATE:
                // Socket and connection state go to both handlers; each is checked on its own,
                // since either may be unregistered.
                if(updateHandler != null) {
                    updateHandler.sendMessage(Message.obtain(msg));
                }
                if(activityHandler != null) {
                    activityHandler.sendMessage(Message.obtain(msg));
                }
                break;
            //relayed from SocketCommunication to update UI (progressbar)
            case TRANSMISSION_END:
            case UPDATE_PROGRESS:
            case STARTUP_PROGRESS:
                // Progress only concerns the update view, so the activity handler is not told.
                if(updateHandler != null) {
                    updateHandler.sendMessage(Message.obtain(msg));
                }
                break;
            case LOGIN_PASSWORD_ERROR:
            case LOGIN_OK:
            case EMERGENCY_INIT:
            case WIFI_DISCONNECTED:
            case SOCKET_ERROR_MESSAGE:
            case OCCUPIED:
            case GOT_FIRMWAREVERSION:
                // Login results, errors and the firmware version go only to the activity handler.
                if(activityHandler != null) {
                    activityHandler.sendMessage(Message.obtain(msg));
                }
                break;
            default:
                break;
        }
        // Returns true for every command, INVALID included, so no message falls through to another
        // handler.
        return true;
    }

    @Override
    public Handler serviceHandler() {
        return serviceHandler;
    }

    @Override
    public Handler backgroundHandler() {
        return backgroundHandler;
    }

    @Override
    public Handler activityHandler(Handler activityHandler) {
        // Returns the handler set by registerActivityHandler, or null; the parameter does not
        // change it.
        return this.activityHandler;
    }

    @Override
    public Handler updateHandler(Handler updateHandler) {
        // Likewise returns only what registerUpdateHandler stored.
        return this.updateHandler;
    }

    @Override
    public void registerActivityHandler(Handler h) {
        this.activityHandler = h;
    }

    @Override
    public void registerUpdateHandler(Handler h) {
        this.updateHandler = h;
    }

    @Override
    public void removeActivityHandler() {
        // After this, activity-bound messages and location updates are dropped until a new handler
        // is registered.
        this.activityHandler = null;
    }

    @Override
    public void removeUpdateHandler() {
        this.updateHandler = null;
    }

    @Override
    public WifiArrayAdapter newDevices() {

        // Built lazily once with the application context; every caller and the scan receiver share
        // this one adapter.
        if (newDevices == null) {

            newDevices = new WifiArrayAdapter(getApplicationContext(), R.layout.item_real_wifi_device,R.id.textview_wifi_SSID,R.id.textview_wifi_state,R.id.imageview_RSSI,mWifiService);
        }

        return this.newDevices;
    }

    @Override
    public Constants.WifiState state() {
        // Null until setState is called with a value from 0 to 12.
        return wifiState;
    }

    @Override
    public Constants.WifiState setState(int state) {
        // Maps 0 to 12, in order, to the WifiState values, e.g. 5 gives CONNECTED; any other
        // number leaves wifiState unchanged and returns the previous value.
        switch (state){
            case 0:
                wifiState = Constants.WifiState.IDLE;
                break;
            case 1:
                wifiState = Constants.WifiState.SCANNING;
                break;
            case 2:
                wifiState = Constants.WifiState.CONNECTING;
                break;
            case 3:
                wifiState = Constants.WifiState.AUTHENTICATING;
                break;
            case 4:
                wifiState = Constants.WifiState.OBTAINING_IPADDR;
                break;
            case 5:
                wifiState = Constants.WifiState.CONNECTED;
                break;
            case 6:
                wifiState = Constants.WifiState.SUSPENDED;
                break;
            case 7:
                wifiState = Constants.WifiState.DISCONNECTING;
                break;
            case 8:
                wifiState = Constants.WifiState.DISCONNECTED;
                break;
            case 9:
                wifiState = Constants.WifiState.FAILED;
                break;
            case 10:
                wifiState = Constants.WifiState.BLOCKED;
                break;
            case 11:
                wifiState = Constants.WifiState.VERIFYING_POOR_LINK;
                break;
            case 12:
                wifiState = Constants.WifiState.CAPTIVE_PORTAL_CHECK;
                break;
        }

        return wifiState;
    }

    @Override
    public RemoteContainer remote() {
        // Reads the worker's field directly; valid only between onCreate and onDestroy, when
        // backgroundHandler is set.
        return backgroundHandler.remote;
    }

    @Override
    public Socket client() {
        return backgroundHandler.client;
    }

    @Override
    public void setStopFlag() {
        // Writes the flag straight into the worker instead of queuing a message, so it does not
        // wait behind queued work.
        backgroundHandler.stopFlag = true;
    }

    /**
     * Uses the outer service's fields: it fills newDevices, reads mWifiService and sends location
     * updates to activityHandler.
     */
    class WifiReceiver extends BroadcastReceiver {
        private final IntentFilter filter;

        WifiReceiver(){
            filter = new IntentFilter();
            filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            filter.addAction(LocationManager.MODE_CHANGED_ACTION);
        }

        public IntentFilter getFilter() {
            return filter;
        }

        //method to check if received networks are in fact the connected one
        public boolean checkifWifiDeviceisConnected(WifiDevice mWifiDevice){

            // Matches on name only: a device counts as connected when the joined network's SSID
            // equals its name.
            WifiInfo wifiInfo = mWifiService.getWifiInfo();
            if (wifiInfo == null){
                return false;
            }
            int checkNetworkID = wifiInfo.getNetworkId();
            // A network id of -1 means the phone is not joined to a network, so nothing is
            // connected.
            if (checkNetworkID != -1){
                // WifiInfo reports the SSID in quotes, the scan result without them.
                return mWifiDevice.getDeviceName().equals(wifiInfo.getSSID().replaceAll("^\"|\"$", ""));
            }
            else return false;

        }

        private int getPositionOfWifiDevice(ArrayAdapter<WifiDevice> adapter, WifiDevice device) {
            // Linear search by name, not BSSID, so two access points with the same SSID map to one
            // entry.
            for(int i = 0; i < adapter.getCount(); ++i) {
                if(adapter.getItem(i).getDeviceName().equals(device.getDeviceName())) {
                    return i;
                }
            }
            return -1; // not present
        }

        private WifiDevice findWifiDevice(ArrayAdapter<WifiDevice> adapter, WifiDevice device) {
            int idx = getPositionOfWifiDevice(adapter, device);
            if(idx >= 0) {
                // if device is in adapter list, return device
                return adapter.getItem(idx);
            }
            // if not present, return null
            return null;
        }

        private WifiDevice addWifiDevicetoList(WifiDevice device,Constants.Wifi_device_state state){
            // If an entry with this name exists, the first one stays, with its BSSID and RSSI;
            // later duplicates in the same scan are dropped.
            WifiDevice foundDevice = findWifiDevice(newDevices,device);
            if(foundDevice != null) {
                // existing device, don't need to update other fields
                return foundDevice;
            } else {
                device.setState(state);
                newDevices.add(device);
                // Tells bound list views to redraw after the add.
                newDevices.notifyDataSetChanged();
            }
            return device;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                // check location permission before accessing wifi service (int return as defined in documentation: PackageManager.PERMISSION_GRANTED)
                if(ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PERMISSION_GRANTED) {
                    Log.w(TAG, "Received wifi results, but no location access given yet, skipping working with results.");
                    return;
                }
                // The adapter is filled from this list below; an empty list clears it unless the
                // phone is connecting.
                scanListResult = mWifiService.getScanResults();
                // Empty scan results occur, it seems that it can then happen that no devices are reported.
                // To work around this, ignore this scan result. This can happen, at least, while "connecting" to a wifi network.
                if(scanListResult.size() == 0 && mWifiService.getConnectionState() == ConnectionState.CONNECTING) {
                    Log.i(TAG, "Found zero devices in scan, this can happen while connecting to a wifi. Skipping this result.");
                    return;
                }
                // The list is made here if no caller has asked for it yet.
                newDevices().clear();
                Log.i(TAG, "scan finished with devices: " + scanListResult.size());
                for (int i = 0; i < scanListResult.size(); i++) {
                    Log.i(TAG, "Found wifi with SSID: " + scanListResult.get(i).SSID);
                    fSSID = scanListResult.get(i).SSID;
                    // Case-sensitive: "PC-Unit" is listed, "pc-unit" is skipped.
                    if (fSSID.contains("PC")) {
                        fBSSID = scanListResult.get(i).BSSID;
                        mRSSI = scanListResult.get(i).level;
                        wifiDevice = new WifiDevice(fSSID, fBSSID,mRSSI);
                        if (checkifWifiDeviceisConnected(wifiDevice)) {
                            wifiDevice.setState(Constants.Wifi_device_state.CONNECTED);
                            // The list position: a name already listed keeps its entry, a new one
                            // is added at the end.
                            int position = getPositionOfWifiDevice(newDevices, wifiDevice);
                            // Since the list was cleared for this scan, a match can only come from
                            // an earlier entry of the same scan with the same name.
                            newDevices.selectedItemIndex = position >= 0 ? position : newDevices.getCount();
                        } else {
                            wifiDevice.setState(Constants.Wifi_device_state.DISCONNECTED);
                        }
                        // Passes the state just set, so the added entry keeps CONNECTED or
                        // DISCONNECTED.
                        addWifiDevicetoList(wifiDevice,wifiDevice.getState());
                    }
                }
            } else if (LocationManager.MODE_CHANGED_ACTION.equals(action)) {
                // Stays 0 (LOCATION_MODE_OFF) if the setting cannot be read, so a failed read is
                // reported as location off.
                int locationMode = 0;
                try {
                    locationMode = Settings.Secure.getInt(
                            getContentResolver(), Settings.Secure.LOCATION_MODE);

                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                }
                Message msg = new Message();
                msg.what = Constants.What.UPDATELOCATION.ordinal();
                // The mode travels in arg1 for the activity to check; with no activity handler the
                // update is lost.
                msg.arg1 = locationMode;
                if (activityHandler != null) {
                    activityHandler.sendMessage(msg);
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, String.format("onBind(%s)", intent));
        // A new binder on each bind, but each one hands out this same service instance.
        return new ServiceBinder();
    }

    /**
     * Public Binder class, as entry point for the service.
     */
    public class ServiceBinder extends Binder implements ServiceBinderApi<ServiceApi> {
        @Override
        public ServiceApi getApi() {
            // Clients get the service object itself and call ServiceApi methods directly in the
            // same process.
            return AccessPointService.this;
        }
    }
}
