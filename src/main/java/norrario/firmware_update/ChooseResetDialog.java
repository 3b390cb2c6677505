/*
 * Shows an OK/Cancel dialog built from a radio-button layout and passes the button pressed to the
 * hosting activity through ChooseResetInterface. The title and mode travel in the arguments Bundle
 * from newInstance to onCreateDialog, and USER mode hides the OEM radio button. onAttach casts the
 * activity, so a host that does not implement the interface fails when attached.
 */
package norrario.firmware_update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;

public class ChooseResetDialog extends DialogFragment {

    private RadioButton rbOem;
    ChooseResetInterface chooseResetInterface;

    public interface ChooseResetInterface {
        void onDialogResetClick(DialogFragment dialog);
        void onDialogNoResetClick(DialogFragment dialog);
    }



    /**
     * An instance method, so it needs an existing dialog to call it on. The new fragment's Bundle
     * carries the title and mode under the keys onCreateDialog reads.
     */
    public ChooseResetDialog newInstance(String mTitle, int modus) {
        ChooseResetDialog chooseResetDialog = new ChooseResetDialog();
        Bundle bundle = new Bundle();
        bundle.putString("title", mTitle);
        bundle.putInt("Mode", modus);
        chooseResetDialog.setArguments(bundle);
        return chooseResetDialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            chooseResetInterface = (ChooseResetInterface) activity;
        } catch (ClassCastException e) {
            // The hosting activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity + " must implement ChooseResetInterface");
        }
    }

    public String mTitle;
    public int modus;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mTitle = getArguments().getString("title");
        modus=getArguments().getInt("Mode");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.dialog_chooser, null);

        rbOem = view.findViewById(R.id.radiobutton_oem);

        // Mode is compared by ordinal, so callers pass Constants.mode.USER.ordinal() or OEM's.
        if(modus==Constants.mode.USER.ordinal()) rbOem.setVisibility(View.GONE);

        builder.setView(view);

        builder.setTitle(mTitle);

        // Both buttons only forward to the activity, and this class never reads which radio button
        // is checked.
        builder.setPositiveButton(getString(R.string.text_ok_button), (di, i) -> {
            chooseResetInterface.onDialogResetClick(ChooseResetDialog.this);
        });

        builder.setNegativeButton(getString(R.string.cancel_text), (di, i) -> {
            chooseResetInterface.onDialogNoResetClick(ChooseResetDialog.this);
        });

        return builder.create();
    }

}
