/*
 * A dialog button that cancels the dialog, so its cancel listener runs.
 */
package mobi.mivino.vega.activity;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
