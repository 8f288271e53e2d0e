package com.cyrivia.cyrivia.extras;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.cyrivia.cyrivia.R;

/**
 * Alerts and the progress dialog shared by every screen. The context is always the activity that
 * shows them.
 */
public class Dialogs {

    private Context context;
    private ProgressDialog progressDialog;

    public Dialogs(Context context) {
        this.context = context;
    }

    public void showProgressDialog(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
        }
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * Safe to call with no dialog shown, twice, or after the activity is finishing.
     */
    public void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()
                && !(context instanceof Activity && ((Activity) context).isDestroyed())) {
            progressDialog.dismiss();
        }
    }

    public void Alert(String title, String message) {
        alertCallback(title, message, null);
    }

    /**
     * Not cancelable: the callback, when given, runs once the OK button is pressed.
     */
    public void alertCallback(String title, String message, final AlertCallback alertCallback) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, context.getResources().getString(R.string.msn_dialog_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (alertCallback != null)
                            alertCallback.callback();
                    }
                });
        alertDialog.show();
    }
}
