/*
 * Checks that starting the application binds an AccessPointService whose api answers, passing a
 * service message through to the registered update handler and mapping an int to a Wi-Fi state.
 */
package norrario.firmware_update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Message;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProCutterApplicationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Recorder.tearDown(app);
    }

    @Test
    public void startBindsAccessPointServiceWhoseApiAnswers() {
        assertTrue(app instanceof ProCutterApplication);
        ServiceApi api = Recorder.api();
        assertTrue(api instanceof AccessPointService);

        Recorder update = new Recorder();
        api.registerUpdateHandler(update);
        // Passing null returns the handler that was registered.
        assertSame(update, api.updateHandler(null));
        Message msg = Message.obtain(api.serviceHandler(), Constants.What.SWITCH_TO_LOGIN.ordinal(), 7, 0);
        msg.sendToTarget();
        // arg1 is expected to arrive at the update handler unchanged.
        assertEquals(7, update.await(Constants.What.SWITCH_TO_LOGIN, 1000).arg1);

        // The int 5 maps to CONNECTED, and state() then returns that value.
        assertEquals(Constants.WifiState.CONNECTED, api.setState(5));
        assertEquals(Constants.WifiState.CONNECTED, api.state());
        System.out.println("Started: " + app.getClass().getSimpleName() + " bound " + api
                + " with background thread " + api.backgroundHandler().getLooper().getThread().getName());
    }
}
