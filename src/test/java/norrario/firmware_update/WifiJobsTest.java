/*
 * Drives the app's Wi-Fi jobs against Robolectric's Wi-Fi and connectivity, with
 * RecordingConnectivityManager capturing each network request. Tests send job messages or call the
 * WifiService directly. awaitRequest waits until the background thread has made a request, then
 * returns its callback, which join and the tests use to feed the system's answers. Scan and mode
 * broadcasts go through the application, and the main looper is idled so the receivers, toasts and
 * replies run. tearDown resets the link and destroys the service, so each test binds a fresh one.
 */
package norrario.firmware_update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import devicestub.DeviceStandIn;
import norrario.firmware_update.Constants.What;
import norrario.procutterrd.procuttercommon.service.wifi.ConnectionResult;
import norrario.procutterrd.procuttercommon.service.wifi.ConnectionState;
import norrario.procutterrd.procuttercommon.service.wifi.WifiService;
import norrario.procutterrd.procuttercommon.service.wifi.implementation.WifiManagerImpl;

/** The Wi-Fi jobs, from the app's start, with Robolectric's Wi-Fi as the host's. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingConnectivityManager.class)
public class WifiJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * These are the managers that Robolectric shadows; the tests set their scan results, networks
     * and connection info.
     */
    private final ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
    private final WifiManager wifi = app.getSystemService(WifiManager.class);
    private final Recorder activity = new Recorder();
    private ServiceApi api;
    private WifiService<ServiceApi> wifiService;
    /**
     * The specifier of the last request that awaitRequest took, which tests read to check the SSID
     * and key the app asked for.
     */
    private WifiNetworkSpecifier requested;

    @Before
    public void setUp() {
        // lastRequest is static and survives the previous test, so it is cleared before anything
        // can make a request.
        RecordingConnectivityManager.lastRequest = null;
        api = Recorder.api();
        api.registerActivityHandler(activity);
        wifiService = ServiceHolder.INSTANCE.getWifiServiceHolder().getWifiService();
    }

    @After
    public void tearDown() throws IOException {
        Recorder.resetLink(api);
        Recorder.tearDown(app);
    }

    private static ScanResult scanResult(String ssid, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        // The BSSID is built from the level, so -50 gives "00:11:22:33:44:10" and each level gets
        // its own address.
        result.BSSID = "00:11:22:33:44:" + (60 + level);
        result.level = level;
        return result;
    }

    /** The callback of the next request that the app makes, once the background thread made it. */
    private ConnectivityManager.NetworkCallback awaitRequest() {
        long end = System.currentTimeMillis() + 5000;
        // The request is made on the background thread, so this polls for up to 5 s while idling
        // the main looper.
        while (RecordingConnectivityManager.lastRequest == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Utilities.trySleep(5);
        }
        requested = (WifiNetworkSpecifier) RecordingConnectivityManager.lastRequest.getNetworkSpecifier();
        // Cleared so the next awaitRequest waits for a new request instead of returning this one
        // again.
        RecordingConnectivityManager.lastRequest = null;
        return shadowOf(connectivity).getNetworkCallbacks().iterator().next();
    }

    /** Joins the SSID as the system reports it: available, then its capabilities with a WifiInfo. */
    private void join(String ssid) {
        // The result callback does nothing; the test drives the outcome through the network
        // callback below.
        wifiService.connectExistingNetwork(ssid, result -> kotlin.Unit.INSTANCE);
        ConnectivityManager.NetworkCallback callback = awaitRequest();
        Network network = ShadowNetwork.newInstance(5);
        callback.onAvailable(network);
        // The WifiInfo carries the SSID and network id 5, and wifiServiceCalls later removes that
        // same id.
        WifiInfo info = new WifiInfo.Builder().setSsid(ssid.getBytes(StandardCharsets.UTF_8)).setNetworkId(5).build();
        callback.onCapabilitiesChanged(network, new NetworkCapabilities.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).setTransportInfo(info).build());
    }

    @Test
    public void scanFillsDeviceListWithPermissionOnly() {
        WifiArrayAdapter devices = api.newDevices();
        join("PC_02");
        shadowOf(wifi).setScanResults(Arrays.asList(scanResult("PC_01", -50), scanResult("Office", -40),
                scanResult("PC_02", -70), scanResult("PC_01", -80), scanResult("XPCY", -90)));

        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Without location permission the results are not taken into the list.
        assertEquals(0, devices.getCount());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Of five results, three devices are expected: Office is left out and PC_01 appears once.
        assertEquals(3, devices.getCount());
        assertEquals("PC_01", devices.getItem(0).getDeviceName());
        assertEquals(Constants.Wifi_device_state.DISCONNECTED, devices.getItem(0).getState());
        assertEquals(Constants.Wifi_device_state.CONNECTED, devices.getItem(1).getState());
        assertEquals("XPCY", devices.getItem(2).getDeviceName());
        // The selected index points to PC_02, the network that join connected.
        assertEquals(1, devices.selectedItemIndex);

        View row = devices.getView(1, null, new FrameLayout(app));
        assertEquals("PC_02", ((TextView) row.findViewById(R.id.textview_wifi_SSID)).getText().toString());
        assertEquals("CONNECTED", ((TextView) row.findViewById(R.id.textview_wifi_state)).getText().toString());
        ImageView rssi = row.findViewById(R.id.imageview_RSSI);
        // RSSI -70 is below -60 but at least -75, so the adapter picks the medium icon.
        assertEquals(R.drawable.rssi_medium, shadowOf(rssi.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void locationModeChangeReachesActivity() {
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        app.sendBroadcast(new Intent(LocationManager.MODE_CHANGED_ACTION));
        Message msg = activity.await(What.UPDATELOCATION, 1000);
        // arg1 carries the location mode read from the secure settings.
        assertEquals(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY, msg.arg1);
    }

    private void configDevice(String ssid, String password) {
        // The job goes to the service handler, with the device as obj and the password in the data
        // bundle under "WPA-Password".
        Message msg = api.serviceHandler().obtainMessage(What.CONFIG_DEVICE.ordinal(),
                new WifiDevice(ssid, "00:11:22:33:44:55", -60));
        Bundle data = new Bundle();
        data.putString("WPA-Password", password);
        msg.setData(data);
        msg.sendToTarget();
    }

    @Test
    public void joiningNewDeviceOpensLinkOrShowsError() throws IOException {
        File image = File.createTempFile("image", ".bin");
        try (DeviceStandIn device = new DeviceStandIn(0, "secret", image, (byte) 2).start()) {
            app.getSharedPreferences("device", Context.MODE_PRIVATE).edit()
                    .putString("device_address", "127.0.0.1").putInt("device_port", device.getPort()).commit();
            configDevice("PC_07", "1234");
            // Only onAvailable is reported, and that is enough for the app to open the link to the
            // device port stored above.
            awaitRequest().onAvailable(ShadowNetwork.newInstance(7));
            assertEquals("PC_07", requested.ssidPatternMatcher.getPath());
            // For PC_07 the 4-character code is expected back with a fixed suffix and in quotes.
            // For the non-PC SSID below and for PC_08's 14-character code, the password is
            // expected only in quotes.
            assertEquals("\"1234Acmecorp\"", requested.wifiConfiguration.preSharedKey);
            activity.await(What.UPDATE_SOCKET_STATE, 10000);
            assertEquals(device.getPort(), api.client().getPort());

            configDevice("Anton 3", "typed-code");
            awaitRequest().onUnavailable();
            assertEquals("\"typed-code\"", requested.wifiConfiguration.preSharedKey);
            // An unavailable network for a new device shows the connection_error toast.
            assertEquals(app.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());

            configDevice("PC_08", "0123456789abcd");
            awaitRequest();
            assertEquals("\"0123456789abcd\"", requested.wifiConfiguration.preSharedKey);
        } finally {
            image.delete();
        }
    }

    @Test
    public void joiningKnownDeviceRequestsItsSsid() {
        // This job goes to the background handler, unlike CONFIG_DEVICE.
        api.backgroundHandler().obtainMessage(What.CONNECT_TO_CONFIGURED_DEVICE.ordinal(),
                new WifiDevice("PC_03", "00:11:22:33:44:55", -60)).sendToTarget();
        awaitRequest().onUnavailable();
        assertEquals("PC_03", requested.ssidPatternMatcher.getPath());
        // The toast is shown through the main looper, so it is idled before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // A known device that cannot be joined gets connection_error_message, a different text
        // from the new-device case.
        assertEquals(app.getString(R.string.connection_error_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wifiServiceCalls() {
        join("PC_04");
        assertTrue(wifiService.isConnectedToSSID("PC_04"));
        assertFalse(wifiService.isConnectedToSSID("PC_05"));

        // The id and quoted SSID match those that join set up, and removal also unbinds the
        // process from that network.
        assertTrue(wifiService.removeNetwork(5, "\"PC_04\""));
        assertNull(connectivity.getBoundNetworkForProcess());

        wifi.setWifiEnabled(false);
        wifiService.setWifiEnabled(true);
        // With Wi-Fi off, the app's attempt to switch it on is expected to show the error toast.
        assertEquals(app.getString(R.string.wifi_enabled_error), ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(wifi).setScanResults(Arrays.asList(scanResult("PC_06", -50)));
        wifiService.startScan();
        shadowOf(Looper.getMainLooper()).idle();
        // the results came before anybody asked for the list
        WifiArrayAdapter devices = api.newDevices();
        assertEquals("PC_06", devices.getItem(0).getDeviceName());
    }

    @Test
    public void wifiManagerImplJoinsOverWifiAndTracksItsState() {
        // A bare WifiManagerImpl is built outside the service, with the command number it will use
        // for state updates.
        WifiManagerImpl<ServiceApi> impl = new WifiManagerImpl<>(app, What.UPDATE_CONNECTION_STATE.ordinal());
        List<ConnectionResult> results = new ArrayList<>();
        Function1<ConnectionResult, Unit> done = result -> {
            results.add(result);
            return Unit.INSTANCE;
        };
        impl.connectNewNetwork("00:11:22:33:44:55", "PC_09", "wrong", done);
        app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
        shadowOf(Looper.getMainLooper()).idle();
        // An authentication error in the supplicant broadcast ends the first join as
        // WRONG_CREDENTIALS and leaves the state DISCONNECTED.
        assertEquals(ConnectionResult.WRONG_CREDENTIALS, results.get(0));
        assertEquals(ConnectionState.DISCONNECTED, impl.getConnectionState());

        // the device's Wi-Fi has no internet, so mobile data stays the default network
        impl.connectNewNetwork("00:11:22:33:44:55", "PC_09", "1234", done);
        Network deviceWifi = ShadowNetwork.newInstance(9);
        shadowOf(connectivity).addNetwork(deviceWifi, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("PC_09");
        shadowOf(info).setSupplicantState(SupplicantState.ASSOCIATING);
        shadowOf(wifi).setConnectionInfo(info);
        // While the supplicant is still associating, the impl does not count itself connected.
        assertFalse(impl.isConnected());
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                connectivity.getNetworkInfo(deviceWifi)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConnectionResult.SUCCESS, results.get(1));
        // A successful join binds the process to the device's Wi-Fi network, even though that
        // network is not the default.
        assertEquals(deviceWifi, connectivity.getBoundNetworkForProcess());

        WifiConfiguration known = new WifiConfiguration();
        known.SSID = "\"PC_03\"";
        wifi.addNetwork(known);
        impl.connectExistingNetwork("PC_03", done);
        // Joining a network already in the saved configurations succeeds without idling the
        // looper, so the result arrives within the call.
        assertEquals(ConnectionResult.SUCCESS, results.get(2));
    }

    @Test
    public void lastActivityDestroyTearsDownServiceAndNewActivityBindsFresh() throws InterruptedException {
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        Thread background = api.backgroundHandler().getLooper().getThread();
        first.destroy();
        // The service stays up while any activity is left.
        assertNotNull(ServiceHolder.INSTANCE.getWifiServiceHolder().getWifiService());
        second.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ServiceHolder.INSTANCE.getWifiServiceHolder().getWifiService());
        // Once the service is destroyed, its background thread is expected to end within 2 s.
        background.join(2000);
        assertFalse(background.isAlive());

        Robolectric.buildActivity(Activity.class).setup();
        ServiceApi fresh = Recorder.api();
        assertNotSame(api, fresh);
        assertTrue(fresh.backgroundHandler().getLooper().getThread().isAlive());
        // The fresh api is kept so tearDown resets and destroys this service, not the old one.
        api = fresh;
    }
}
