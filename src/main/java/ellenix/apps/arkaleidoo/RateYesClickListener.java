/*
 * Accept button of the rate dialog. It sets and commits "dontshowagain" so the prompt does not
 * return, then tries to open the store page for AppRater.packageName with the dialog's context,
 * and finally closes the dialog.
 */
package ellenix.apps.arkaleidoo;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

class RateYesClickListener implements View.OnClickListener {

    private final SharedPreferences.Editor editor;
    private final Context context;
    private final Dialog dialog;

    RateYesClickListener(SharedPreferences.Editor editor, Context context, Dialog dialog) {
        this.editor = editor;
        this.context = context;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if (editor != null) {
            editor.putBoolean("dontshowagain", true);
            editor.commit();
        }
        // Any failure to open the store is swallowed, so the dialog is still dismissed.
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + AppRater.packageName)));
        } catch (Exception e) {
        }
        dialog.dismiss();
    }
}
