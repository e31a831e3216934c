package mobi.mivino.vega.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/** A message with a title and an OK button. */
public class ErrorDialogFragment extends DialogFragment {

    /** title and message: a string id (an Integer) or a text (anything else, as its toString()). */
    public static ErrorDialogFragment newInstance(Object title, Object message) {
        ErrorDialogFragment dialog = new ErrorDialogFragment();
        Bundle args = new Bundle();
        put(args, "title", title);
        put(args, "message", message);
        dialog.setArguments(args);
        return dialog;
    }

    private static void put(Bundle args, String key, Object value) {
        if (value instanceof Integer)
            args.putInt(key, (Integer) value);
        else
            args.putString(key, String.valueOf(value));
    }

    private CharSequence text(String key) {
        Object value = getArguments().get(key);
        return value instanceof Integer ? getText((Integer) value) : (CharSequence) value;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity()).setTitle(text("title"))
                .setMessage(text("message")).setPositiveButton(android.R.string.ok, null).create();
    }
}
