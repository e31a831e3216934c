/*
 * Follows the same pattern as RemoteServerDialog, for a host and a port. newInstance puts the
 * starting values and the reply Message in the arguments, and onCreateDialog fills the two fields
 * from them. Save writes both texts into the message's data before sending it.
 */
package mobi.mivino.vega.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import mobi.mivino.vega.R;

/** Asks for a server's host and port. Save, enabled when both are filled, puts them in the message's data as "host" and "port" and sends it. */
public class StaticServerDialog extends DialogFragment {

    public static StaticServerDialog newInstance(String host, String port, Message onSave) {
        StaticServerDialog dialog = new StaticServerDialog();
        Bundle args = new Bundle();
        args.putString("host", host);
        args.putString("port", port);
        args.putParcelable("message", onSave);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.info_static_server, null);
        EditText host = (EditText) view.findViewById(R.id.edit_host);
        EditText port = (EditText) view.findViewById(R.id.edit_port);
        host.setText(getArguments().getString("host"));
        port.setText(getArguments().getString("port"));
        // With ".+" both fields need at least one character, and "." does not match line breaks,
        // so a field holding a newline also disables Save. The port is not checked for digits and
        // is sent as a string.
        return RemoteServerDialog.enableSave(new AlertDialog.Builder(getActivity()).setTitle(R.string.title_edit_static_server).setView(view)
                .setPositiveButton(R.string.btn_save, (d, which) -> {
                    Message message = getArguments().getParcelable("message");
                    message.getData().putString("host", host.getText().toString());
                    message.getData().putString("port", port.getText().toString());
                    message.sendToTarget();
                }).setNegativeButton(R.string.btn_cancel, null).create(), ".+", host, port);
    }
}
