/*
 * Builds a PIN dialog whose only output is the Message passed in. newInstance stores the starting
 * PIN and that message in the fragment's arguments, and onCreateDialog reads them back. The Save
 * handler fills the message's data and sends it to the handler it targets. enableSave attaches one
 * text watcher to the fields so that Save follows a regular expression, and StaticServerDialog
 * reuses it.
 */
package mobi.mivino.vega.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import mobi.mivino.vega.R;

/** Asks for a server's PIN. Save, enabled for 12 digits, puts it in the message's data as "pin" and sends the message. */
public class RemoteServerDialog extends DialogFragment {

    /**
     * The values are kept in the arguments rather than in fields, so a recreated fragment still
     * has them; the Message goes in as a Parcelable.
     */
    public static RemoteServerDialog newInstance(String pin, Message onSave) {
        RemoteServerDialog dialog = new RemoteServerDialog();
        Bundle args = new Bundle();
        args.putString("pin", pin);
        args.putParcelable("message", onSave);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.info_remote_server, null);
        EditText pin = (EditText) view.findViewById(R.id.edit_pin);
        pin.setText(getArguments().getString("pin"));
        return enableSave(new AlertDialog.Builder(getActivity()).setTitle(R.string.title_edit_remote_server).setView(view)
                .setPositiveButton(R.string.btn_save, (d, which) -> {
                    Message message = getArguments().getParcelable("message");
                    message.getData().putString("pin", pin.getText().toString());
                    message.sendToTarget();
                }).setNegativeButton(R.string.btn_cancel, null).create(), "[0-9]{12}", pin);
    }

    /** Keeps the dialog's Save enabled only while the text of every field matches the pattern. */
    static AlertDialog enableSave(AlertDialog dialog, String pattern, EditText... fields) {
        TextWatcher watcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                boolean enabled = true;
                // String.matches must match the whole text, so 11 digits or 13 digits both leave
                // Save disabled.
                for (EditText field : fields) enabled &= field.getText().toString().matches(pattern);
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);
            }
        };
        // One watcher serves every field, so an edit in any one field re-checks them all, not just
        // the field that was edited.
        for (EditText field : fields) field.addTextChangedListener(watcher);
        // The buttons exist only once the dialog is shown.
        dialog.setOnShowListener(shown -> watcher.afterTextChanged(null));
        return dialog;
    }
}
