package norrario.firmware_update;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import norrario.procutterrd.procuttercommon.service.wifi.WifiService;

/**
 * List of the scanned devices; each row shows the SSID, the device state and an RSSI icon.
 */
public class WifiArrayAdapter extends ArrayAdapter<WifiDevice> {
    ///< Position of the device the phone is connected to
    public int selectedItemIndex;
    private final int ssidViewId;
    private final int stateViewId;
    private final int rssiViewId;

    public WifiArrayAdapter(Context context, int resource, int ssidViewId, int stateViewId, int rssiViewId,
                            WifiService<ServiceApi> wifiService) {
        super(context, resource, ssidViewId);
        this.ssidViewId = ssidViewId;
        this.stateViewId = stateViewId;
        this.rssiViewId = rssiViewId;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // ArrayAdapter inflates the row from the resource given to the constructor
        View view = super.getView(position, convertView, parent);
        WifiDevice device = getItem(position);
        ((TextView) view.findViewById(ssidViewId)).setText(device.getDeviceName());
        ((TextView) view.findViewById(stateViewId)).setText(device.getState().name());
        int rssi = device.getRssi();
        ((ImageView) view.findViewById(rssiViewId)).setImageResource(
                rssi >= -60 ? R.drawable.rssi_strong : rssi >= -75 ? R.drawable.rssi_medium : R.drawable.rssi_weak);
        return view;
    }
}
