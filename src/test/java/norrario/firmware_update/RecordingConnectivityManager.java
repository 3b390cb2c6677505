/*
 * Replaces Robolectric's ConnectivityManager for tests that name it in @Config. Both
 * requestNetwork overloads reject a callback that is still registered, then record the request and
 * hand it to Robolectric.
 */
package norrario.firmware_update;

import android.net.ConnectivityManager;
import android.net.NetworkRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

/**
 * Test helper: Robolectric's ConnectivityManager that also keeps the last network request and, as
 * the platform does, refuses a callback that is still registered.
 */
@Implements(ConnectivityManager.class)
public class RecordingConnectivityManager extends ShadowConnectivityManager {
    /**
     * Static, so tests can read it without the shadow instance; it outlives each test and has to
     * be reset by the test.
     */
    static NetworkRequest lastRequest;

    private void refuseRegistered(ConnectivityManager.NetworkCallback callback) {
        // The check runs before the request is recorded or registered, so a refused call leaves
        // lastRequest and the callbacks unchanged.
        if (getNetworkCallbacks().contains(callback)) {
            throw new IllegalArgumentException("NetworkCallback was already registered");
        }
    }

    @Implementation
    @Override
    protected void requestNetwork(NetworkRequest request, ConnectivityManager.NetworkCallback callback) {
        refuseRegistered(callback);
        lastRequest = request;
        super.requestNetwork(request, callback);
    }

    @Implementation
    @Override
    protected void requestNetwork(NetworkRequest request, ConnectivityManager.NetworkCallback callback, int timeoutMs) {
        refuseRegistered(callback);
        lastRequest = request;
        super.requestNetwork(request, callback, timeoutMs);
    }
}
