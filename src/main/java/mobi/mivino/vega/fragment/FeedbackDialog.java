/*
 * Builds the feedback dialog from a text stored in its arguments by newInstance. onCreateDialog
 * puts that text in an editable field, and the Send button's onClick reads the field and hands it
 * to a share chooser. Cancel has no listener, so it only closes the dialog.
 */
package mobi.mivino.vega.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import mobi.mivino.vega.R;
import mobi.mivino.vega.util.VegaAppUtil;

/**
 * Feedback: a text to write, sent with the app's name as the subject through whichever app the
 * person picks.
 */
public class FeedbackDialog extends DialogFragment implements DialogInterface.OnClickListener {
    /**
     * Created in onCreateDialog and read in onClick, so onClick depends on the dialog having been
     * built first.
     */
    private EditText edit;

    public static FeedbackDialog newInstance(String text) {
        FeedbackDialog dialog = new FeedbackDialog();
        Bundle args = new Bundle();
        args.putString("text", text);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        edit = new EditText(getActivity());
        edit.setHint(R.string.hint_feedback);
        edit.setMinLines(3);
        // A null text leaves the field empty, so the hint shows.
        edit.setText(getArguments().getString("text"));
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.title_feedback).setView(edit)
                .setPositiveButton(R.string.btn_send, this).setNegativeButton(R.string.btn_cancel, null).create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, getString(VegaAppUtil.getAppName()))
                .putExtra(Intent.EXTRA_TEXT, edit.getText().toString());
        // The chooser asks the person to pick the sending app each time, even when a default app
        // is set.
        startActivity(Intent.createChooser(send, getString(R.string.title_feedback)));
    }
}
