/*
 * Shows a small progress dialog built from its own layout and style, and lets the caller change
 * the message while it is shown.
 */
package com.velmenex.sdk;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velmenex.mobile.R;

/**
 * A small dialog with a spinner and an optional message, shown while a request runs.
 */
public class ProgressHUD extends Dialog {

    public ProgressHUD(Context context, int theme) {
        super(context, theme);
    }

    public static ProgressHUD show(Context context, CharSequence message, boolean indeterminate,
            boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        ProgressHUD dialog = new ProgressHUD(context, R.style.mobilesdk_progress_hud);
        // The content view has to be set before the findViewById calls below, which look inside
        // it.
        dialog.setContentView(R.layout.mobilesdk_progress_hud);
        ((ProgressBar) dialog.findViewById(R.id.progresshud_progressBar)).setIndeterminate(indeterminate);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        // A tap outside never cancels the dialog; the back key cancels it only when cancelable is
        // true, and then cancelListener runs.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        return dialog;
    }

    public void setMessage(CharSequence message) {
        TextView text = (TextView) findViewById(R.id.message);
        text.setText(message);
        // A null or empty message hides the text view, so only the spinner shows.
        text.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    }
}
