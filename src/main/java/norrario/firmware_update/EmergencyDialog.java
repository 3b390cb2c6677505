/*
 * Shows a dialog that displays a serial number and a numeric code passed in through its arguments,
 * then reports the user's button choice back to the hosting activity. newInstance packs the title,
 * serial bytes and code into a Bundle. onCreateDialog reads them back, decodes the serial as text,
 * fills an inflated layout and wires OK and cancel to the activity's callbacks, which onAttach
 * must capture beforehand.
 */
package norrario.firmware_update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;

public class EmergencyDialog extends DialogFragment {

    private String mTitle;
    private byte[] serialNumberByte;
    private int magicNumber;
    private String serialNumberStr;

    private TextView tvSerial;
    private TextView tvMagic;

    /**
     * This is an instance method that returns a new fragment. The short code is widened to int and
     * stored under "magic", where onCreateDialog reads it back with getInt.
     */
    public EmergencyDialog newInstance(String title, byte[] serial, short code) {
        EmergencyDialog frag = new EmergencyDialog();
        Bundle args = new Bundle();
        args.putByteArray("serial_number", serial);
        args.putString("title", title);
        args.putInt("magic", code);
        frag.setArguments(args);
        return frag;
    }

    public interface NotInterface {
        void onDialogShow(DialogFragment dialog);

        void onDialogNoShow(DialogFragment dialog);
    }

    NotInterface notInterface;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The cast succeeds only if the activity implements NotInterface. Otherwise it is
            // rethrown with a message naming the activity.
            notInterface = (NotInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement NotInterface");
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mTitle = getArguments().getString("title");
        magicNumber = getArguments().getInt("magic");
        serialNumberByte = getArguments().getByteArray("serial_number");

        try {
            // ISO-8859-1 maps each byte to exactly one character, so a 12-byte serial yields a
            // 12-character string. If decoding throws, serialNumberStr keeps its earlier value.
            serialNumberStr = new String(serialNumberByte, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_emergency_pw, null);
        tvSerial = dialogView.findViewById(R.id.dialog_serial_number);
        tvMagic = dialogView.findViewById(R.id.dialog_code);
        tvSerial.setText(serialNumberStr);
        tvMagic.setText(String.valueOf(magicNumber));
        builder.setView(dialogView);
        builder.setTitle(mTitle);

        // Add action buttons
        builder.setPositiveButton(getString(R.string.text_ok_button), (dialog, which) -> notInterface.onDialogShow(EmergencyDialog.this));
        // Each button hands this fragment to the callback captured in onAttach, so the activity
        // can tell which dialog answered.
        builder.setNegativeButton(getString(R.string.cancel_text), (dialog, which) -> notInterface.onDialogNoShow(EmergencyDialog.this));

        return builder.create();
    }
}
