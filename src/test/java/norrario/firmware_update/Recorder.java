package norrario.firmware_update;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Test helper: a main-looper handler that keeps a copy of every message it gets. */
class Recorder extends Handler {
    final List<Message> messages = new ArrayList<>();

    Recorder() {
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        messages.add(Message.obtain(msg));
    }

    /** Runs the main looper until a message with this command arrives; fails after the timeout. */
    Message await(Constants.What what, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Message m : messages) {
                if (m.what == what.ordinal()) return m;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + what + " within " + timeoutMillis + " ms, got " + names());
            }
            Utilities.trySleep(5);
        }
    }

    int count(Constants.What what) {
        shadowOf(Looper.getMainLooper()).idle();
        int n = 0;
        for (Message m : messages) {
            if (m.what == what.ordinal()) n++;
        }
        return n;
    }

    List<String> names() {
        List<String> names = new ArrayList<>();
        for (Message m : messages) names.add(Constants.What.values()[m.what].name());
        return names;
    }

    /** The api of the AccessPointService that the application bound. */
    static ServiceApi api() {
        shadowOf(Looper.getMainLooper()).idle();
        return ServiceHolder.INSTANCE.getWifiServiceHolder().getWifiService().getApi();
    }

    /** Closes the app's device link with a reset, which leaves its fixed local port free at once. */
    static void resetLink(ServiceApi api) throws IOException {
        if (api.client() != null && !api.client().isClosed()) {
            api.client().setSoLinger(true, 0);
            api.client().close();
        }
    }

    /** Ends the application's service, as the last activity's destroy does. */
    static void tearDown(android.content.Context context) {
        if (ServiceHolder.INSTANCE.getWifiServiceHolder().getWifiService() != null) {
            ServiceHolder.INSTANCE.getWifiServiceHolder().destroyWifiService(context);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
