/*
 * Wraps ProgressHUD.show in overloads that catch any exception, print it and return null, so
 * callers must check for null. Every overload passes false as the third argument, and the shorter
 * ones fill in the cancel options. setText and dismiss accept a null dialog and do nothing with
 * it.
 */
package com.velmenex.sdk;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;

/**
 * toolkit which show/dismiss progress dialog
 */
public class ProgressUtil
{
    public static ProgressHUD show(Context context, String message)
    {
        ProgressHUD result = null;
        try
        {
            // This overload is cancellable and has no cancel listener.
            result = ProgressHUD.show(context, message, false, true, null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    public static ProgressHUD show(Context context, String message, boolean cancellable)
    {
        ProgressHUD result = null;
        try
        {
            // Same as above, but the caller chooses whether the dialog can be cancelled.
            result = ProgressHUD.show(context, message, false, cancellable, null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    public static ProgressHUD show(Context context, int messageResId, boolean cancellable, final DialogInterface.OnCancelListener cancelListener)
    {
        ProgressHUD result = null;
        try
        {
            // The message is loaded from a string resource with getText, which can throw and is
            // caught below.
            result = ProgressHUD.show(context, context.getText(messageResId), false, cancellable, cancelListener);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    public static ProgressHUD show(Context context, String message, boolean cancellable, final DialogInterface.OnCancelListener cancelListener)
    {
        ProgressHUD result = null;
        try
        {
            result = ProgressHUD.show(context, message, false, cancellable, cancelListener);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    public static void setText(ProgressHUD pd, String title, String message, DialogInterface.OnCancelListener cancelListener)
    {
        if (pd != null)
        {
            // Null arguments leave the dialog's current listener, title or message unchanged.
            if (cancelListener != null)
            {
                pd.setOnCancelListener(cancelListener);
            }
            if (title != null)
            {
                pd.setTitle(title);
            }
            if (message != null)
            {
                pd.setMessage(message);
            }
        }
    }

    public static void dismiss(ProgressHUD pd)
    {
        // Dismisses only a showing dialog that still has a window; any exception from dismiss is
        // printed rather than thrown.
        if (pd != null && pd.isShowing())
        {
            Window window = pd.getWindow();
            if (window != null)
            {
                try
                {
                    pd.dismiss();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
}
