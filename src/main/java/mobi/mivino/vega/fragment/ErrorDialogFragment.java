package mobi.mivino.vega.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/** A message with a title and an OK button. */
public class ErrorDialogFragment extends DialogFragment {

    public static ErrorDialogFragment newInstance(int title, int message) {
        ErrorDialogFragment dialog = new ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("message", message);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity()).setTitle(getArguments().getInt("title"))
                .setMessage(getArguments().getInt("message")).setPositiveButton(android.R.string.ok, null).create();
    }
}
