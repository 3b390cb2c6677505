/*
 * Shows the reset and emergency dialogs in a Robolectric host activity and clicks their buttons.
 * It checks each title, which views are visible, and which host callback each button calls with
 * which dialog.
 */
package norrario.firmware_update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /** Test host: records which callback each dialog called. */
    public static class Host extends Activity implements ChooseResetDialog.ChooseResetInterface, EmergencyDialog.NotInterface {
        /**
         * Calls are kept in order, so a single list comparison checks both which buttons were
         * clicked and in what sequence.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Holds the dialog passed to the most recent callback, so a test can compare it with the
         * one it showed.
         */
        DialogFragment from;

        private void record(String call, DialogFragment dialog) {
            calls.add(call);
            from = dialog;
        }

        @Override public void onDialogResetClick(DialogFragment dialog) { record("reset", dialog); }
        @Override public void onDialogNoResetClick(DialogFragment dialog) { record("noReset", dialog); }
        @Override public void onDialogShow(DialogFragment dialog) { record("show", dialog); }
        @Override public void onDialogNoShow(DialogFragment dialog) { record("noShow", dialog); }
    }

    /**
     * JUnit builds a new test instance per test, so each test starts with a fresh host and an
     * empty call list.
     */
    private final Host host = Robolectric.buildActivity(Host.class).setup().get();

    @After
    public void tearDown() {
        Recorder.tearDown(RuntimeEnvironment.getApplication());
    }

    private AlertDialog show(Activity activity, DialogFragment dialog) {
        dialog.show(activity.getFragmentManager(), "dialog");
        // Running the pending transactions creates the dialog at once, so getDialog is not null.
        activity.getFragmentManager().executePendingTransactions();
        return (AlertDialog) dialog.getDialog();
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs the click handlers that the button posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void chooseResetDialogHidesOemForUserAndReportsButtons() {
        ChooseResetDialog user = new ChooseResetDialog().newInstance("Reset", Constants.mode.USER.ordinal());
        AlertDialog shown = show(host, user);
        assertEquals("Reset", shadowOf(shown).getTitle().toString());
        // In USER mode the OEM choice is hidden; in OEM mode it is expected to be visible.
        assertEquals(View.GONE, shown.findViewById(R.id.radiobutton_oem).getVisibility());
        click(shown, DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("reset"), host.calls);
        assertEquals(user, host.from);

        ChooseResetDialog oem = new ChooseResetDialog().newInstance("Reset", Constants.mode.OEM.ordinal());
        shown = show(host, oem);
        assertEquals(View.VISIBLE, shown.findViewById(R.id.radiobutton_oem).getVisibility());
        click(shown, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of("reset", "noReset"), host.calls);
        assertEquals(oem, host.from);

        Activity plain = Robolectric.buildActivity(Activity.class).setup().get();
        // An activity that lacks the callback interface is refused with a ClassCastException when
        // the dialog is shown.
        assertThrows(ClassCastException.class,
                () -> show(plain, new ChooseResetDialog().newInstance("Reset", Constants.mode.USER.ordinal())));
    }

    @Test
    public void emergencyDialogShowsSerialAndCodeAndReportsButtons() {
        // The serial is encoded as ISO-8859-1, and the test expects the same text back, so the
        // dialog reads the bytes in that charset.
        byte[] serial = "SN-\u00e41".getBytes(StandardCharsets.ISO_8859_1);
        EmergencyDialog first = new EmergencyDialog().newInstance("Emergency", serial, (short) -1);
        AlertDialog shown = show(host, first);
        assertEquals("Emergency", shadowOf(shown).getTitle().toString());
        assertEquals("SN-\u00e41", ((TextView) shown.findViewById(R.id.dialog_serial_number)).getText().toString());
        // The short code is shown signed, so -1 appears as "-1".
        assertEquals("-1", ((TextView) shown.findViewById(R.id.dialog_code)).getText().toString());
        click(shown, DialogInterface.BUTTON_POSITIVE);
        assertEquals(first, host.from);

        shown = show(host, new EmergencyDialog().newInstance("Emergency", serial, (short) 4711));
        click(shown, DialogInterface.BUTTON_NEGATIVE);
        // Positive calls onDialogShow and negative calls onDialogNoShow.
        assertEquals(List.of("show", "noShow"), host.calls);
    }
}
