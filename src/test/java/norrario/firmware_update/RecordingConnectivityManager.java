package norrario.firmware_update;

import android.net.ConnectivityManager;
import android.net.NetworkRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

/** Test helper: Robolectric's ConnectivityManager that also keeps the last network request. */
@Implements(ConnectivityManager.class)
public class RecordingConnectivityManager extends ShadowConnectivityManager {
    static NetworkRequest lastRequest;

    @Implementation
    @Override
    protected void requestNetwork(NetworkRequest request, ConnectivityManager.NetworkCallback callback) {
        lastRequest = request;
        super.requestNetwork(request, callback);
    }

    @Implementation
    @Override
    protected void requestNetwork(NetworkRequest request, ConnectivityManager.NetworkCallback callback, int timeoutMs) {
        lastRequest = request;
        super.requestNetwork(request, callback, timeoutMs);
    }
}
