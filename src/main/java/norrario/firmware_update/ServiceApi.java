/*
 * Declares what the service offers its screens: a background handler for jobs, activity and update
 * handlers that can be registered, read and removed, the scanned device list, the Wi-Fi state, the
 * remote device data and a stop flag.
 */
package norrario.firmware_update;

import android.os.Handler;

import norrario.firmware_update.data.RemoteContainer;
import norrario.procutterrd.procuttercommon.connector.ServiceApiConnector;

/**
 * The API that the bound AccessPointService hands out through its ServiceBinder.
 */
public interface ServiceApi extends ServiceApiConnector {
    Handler backgroundHandler();

    Handler activityHandler(Handler activityHandler);

    Handler updateHandler(Handler updateHandler);

    void registerActivityHandler(Handler h);

    void registerUpdateHandler(Handler h);

    void removeActivityHandler();

    void removeUpdateHandler();

    WifiArrayAdapter newDevices();

    Constants.WifiState state();

    Constants.WifiState setState(int state);

    RemoteContainer remote();

    void setStopFlag();
}
