/*
 * Fills a login form from its arguments and answers the caller only through the two Messages given
 * to newInstance, so the dialog holds no reference to whoever asked. Use newInstance to create it,
 * because onCreateDialog and cancel read every value from the arguments.
 */
package mobi.mivino.vega.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import mobi.mivino.vega.R;

/**
 * Asks for the user name, password and remember flag. Log in puts them in the login message's
 * data ("user", "pass", "remember") and sends it; cancel, by button or back, sends the cancel
 * message.
 */
public class LoginDialogFragment extends DialogFragment {

    /**
     * User and pass may be null; setText shows null as an empty field.
     */
    public static LoginDialogFragment newInstance(String user, String pass, boolean remember, Message onLogin, Message onCancel) {
        LoginDialogFragment dialog = new LoginDialogFragment();
        Bundle args = new Bundle();
        args.putString("user", user);
        args.putString("pass", pass);
        args.putBoolean("remember", remember);
        args.putParcelable("login", onLogin);
        args.putParcelable("cancel", onCancel);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The parent is null because the AlertDialog places the view itself through setView.
        View view = getActivity().getLayoutInflater().inflate(R.layout.info_auth, null);
        EditText user = (EditText) view.findViewById(R.id.edit_user);
        EditText pass = (EditText) view.findViewById(R.id.edit_pass);
        CheckBox remember = (CheckBox) view.findViewById(R.id.toggle_remember);
        user.setText(args.getString("user"));
        pass.setText(args.getString("pass"));
        remember.setChecked(args.getBoolean("remember"));
        return new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.title_login)
                .setView(view).setPositiveButton(R.string.btn_login, (d, which) -> {
                    // The fields are written into the login message's own data Bundle, so any data
                    // the caller put there first is sent along with the three keys.
                    Message login = args.getParcelable("login");
                    login.getData().putString("user", user.getText().toString());
                    login.getData().putString("pass", pass.getText().toString());
                    login.getData().putBoolean("remember", remember.isChecked());
                    login.sendToTarget();
                }).setNegativeButton(R.string.btn_cancel, (d, which) -> cancel()).create();
    }

    /**
     * The cancel button only dismisses the dialog, so it calls cancel itself, while back reaches
     * this method instead. Either way the cancel message is sent once.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        cancel();
    }

    /**
     * The cancel message is read from the arguments only when it is sent.
     */
    private void cancel() {
        ((Message) getArguments().getParcelable("cancel")).sendToTarget();
    }
}
