/*
 * Posts work to the main thread through one shared Handler on the main looper. init must be called
 * first, because until then mainHandler is null and every other method throws.
 */
package app.util2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

public abstract class UiUtils
{
    private static Handler mainHandler;

    public static void init(Context context)
    {
    	mainHandler = new Handler(context.getMainLooper());
    }

    public static void runOnUiThread(Runnable r)
    {
    	mainHandler.post(r);
    }

    public static void runOnUiThreadDelayed(Runnable r, int delay)
    {
    	// delay is in milliseconds.
    	mainHandler.postDelayed(r, delay);
    }

    public static void showAlert(final Activity activity, final CharSequence title, final CharSequence message, final String okLabel, final DialogInterface.OnClickListener okListener, final String cancelLabel, final DialogInterface.OnClickListener cancelListener)
    {
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(title);
                builder.setMessage(message);

                if(okLabel != null)
                    builder.setPositiveButton(okLabel, okListener);

                if(cancelLabel != null)
                    builder.setNegativeButton(cancelLabel, cancelListener);

                Dialog dlg = builder.create();
                // With at least one button, the dialog cannot be dismissed by back or an outside
                // touch, so the user must press a button; with no buttons it stays dismissable.
                if(okLabel != null || cancelLabel != null)
                {
                    dlg.setCancelable(false);
                    dlg.setCanceledOnTouchOutside(false);
                }
                dlg.show();
            }
        });
    }
}
