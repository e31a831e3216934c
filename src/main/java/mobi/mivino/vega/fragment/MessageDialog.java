/*
 * Builds an AlertDialog whose icon, title, text and buttons all come from the arguments
 * newInstance stores. The text is kept as an int when an Integer is given and turned into text
 * only when the dialog is built. Any other object is kept as its String.valueOf.
 */
package mobi.mivino.vega.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;

/** A question with two buttons (its message: a string id, an Integer, or a text); each sends its message, or only closes the dialog when its message is null. */
public class MessageDialog extends DialogFragment {

    public static MessageDialog newInstance(int icon, Integer title, Object message, Integer positiveText, Message positive,
            Integer negativeText, Message negative) {
        MessageDialog dialog = new MessageDialog();
        Bundle args = new Bundle();
        args.putInt("icon", icon);
        // Title, positiveText and negativeText are unboxed into ints, so none of them may be null.
        args.putInt("title", title);
        if (message instanceof Integer)
            args.putInt("message", (Integer) message);
        else
            args.putString("message", String.valueOf(message));
        args.putInt("positiveText", positiveText);
        args.putParcelable("positive", positive);
        args.putInt("negativeText", negativeText);
        args.putParcelable("negative", negative);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * The key is "positive" or "negative". A null message sends nothing, and the click still
     * closes the dialog.
     */
    private void send(String button) {
        Message message = getArguments().getParcelable(button);
        if (message != null)
            message.sendToTarget();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity()).setIcon(args.getInt("icon")).setTitle(args.getInt("title"))
                .setMessage(args.get("message") instanceof Integer ? getText(args.getInt("message")) : args.getString("message"))
                .setPositiveButton(args.getInt("positiveText"), (d, which) -> send("positive"))
                .setNegativeButton(args.getInt("negativeText"), (d, which) -> send("negative")).create();
    }
}
