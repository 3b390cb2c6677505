/*
 * Holds one scan entry. The SSID serves as the name, the BSSID as the address, and the signal
 * level is kept as given, all fixed at construction. The state starts as UNKNOWN and is the one
 * field a caller can change later.
 */
package norrario.firmware_update;

/**
 * One scanned access point.
 */
public class WifiDevice {
    private final String deviceName;
    private final String deviceAddress;
    private final int rssi;
    private Constants.Wifi_device_state state = Constants.Wifi_device_state.UNKNOWN;

    public WifiDevice(String ssid, String bssid, int rssi) {
        this.deviceName = ssid;
        this.deviceAddress = bssid;
        this.rssi = rssi;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public int getRssi() {
        return rssi;
    }

    public Constants.Wifi_device_state getState() {
        return state;
    }

    public void setState(Constants.Wifi_device_state state) {
        this.state = state;
    }
}
