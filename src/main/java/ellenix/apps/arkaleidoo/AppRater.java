/*
 * Counts app launches in the "apprater" preferences and asks for a rating once there have been at
 * least five launches and two days have passed since the first one. Either dialog button sets
 * "dontshowagain", and after that checkRateDialog does nothing. showRateDialog gets the same
 * editor that checkRateDialog uses, so the button listeners write through it.
 */
package ellenix.apps.arkaleidoo;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.TextView;

public class AppRater {

    /**
     * Set when the class is initialised, from AnalyticsApplication's static context. AppRater must
     * therefore first be used after AnalyticsApplication.onCreate, or getAppContext returns null
     * and class setup fails.
     */
    public static final String packageName = AnalyticsApplication.getAppContext().getPackageName();
    public static void checkRateDialog(Context context){

        SharedPreferences settings = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);

        if(! settings.getBoolean("dontshowagain", false)){

            SharedPreferences.Editor editor = settings.edit();
            long launch_count = settings.getLong("launch_count", 0) + 1;
            editor.putLong("launch_count", launch_count);

            // A stored 0 means no first-launch time has been recorded yet.
            Long date_firstLaunch = settings.getLong("date_firstlaunch", 0);

            if (date_firstLaunch == 0){
                date_firstLaunch = System.currentTimeMillis();
                editor.putLong("date_firstlaunch", date_firstLaunch);
            }

            if(launch_count >= 5){
                // 1000*60*60*24*2 = 172,800,000 ms, which is two days and fits in an int. Example:
                // if the first launch was at T, a fifth launch at T plus one day shows nothing,
                // and the next launch at T plus two days shows the dialog.
                if(System.currentTimeMillis() >= date_firstLaunch + (1000 * 60 * 60 * 24 * 2)){
                    showRateDialog(context, editor);
                }
            }
            // Runs whether or not the dialog was shown, because showing it does not block. The
            // count and first-launch time are therefore saved now.
            editor.commit();
        }
    }

    /**
     * The dialog cannot be cancelled, so only the yes and no buttons close it.
     */
    public static void showRateDialog(Context context, final SharedPreferences.Editor editor){

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rate);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Locals, so nothing static keeps the dialog's views and their Activity alive.
        TextView rateTextView = (TextView) dialog.findViewById(R.id.tv_dialog_rate_text);
        TextView rateYesView = (TextView) dialog.findViewById(R.id.dialog_rate_yes);
        TextView rateNoView = (TextView) dialog.findViewById(R.id.dialog_rate_no);

        rateYesView.setOnClickListener(new RateYesClickListener(editor, context, dialog));

        rateNoView.setOnClickListener(new RateNoClickListener(editor, dialog));

        dialog.show();
    }
}
