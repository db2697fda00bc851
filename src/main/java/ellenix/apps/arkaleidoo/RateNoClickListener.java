/*
 * Decline button of the rate dialog. It sets "dontshowagain" through the editor it was given and
 * commits, so checkRateDialog stops counting, then closes the dialog. A null editor only skips the
 * preference.
 */
package ellenix.apps.arkaleidoo;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;

class RateNoClickListener implements View.OnClickListener {

    private final SharedPreferences.Editor editor;
    private final Dialog dialog;

    RateNoClickListener(SharedPreferences.Editor editor, Dialog dialog) {
        this.editor = editor;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if (editor != null) {
            editor.putBoolean("dontshowagain", true);
            editor.commit();
        }
        dialog.dismiss();
    }
}
