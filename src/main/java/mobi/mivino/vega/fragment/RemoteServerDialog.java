package mobi.mivino.vega.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import mobi.mivino.vega.R;

/** Asks for a server's PIN. Save puts it in the message's data as "pin" and sends the message. */
public class RemoteServerDialog extends DialogFragment {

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
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.title_edit_remote_server).setView(view)
                .setPositiveButton(R.string.btn_save, (d, which) -> {
                    Message message = getArguments().getParcelable("message");
                    message.getData().putString("pin", pin.getText().toString());
                    message.sendToTarget();
                }).setNegativeButton(R.string.btn_cancel, null).create();
    }
}
