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

    /**
     * Must be called before any other method here; until then mainHandler is null and every post
     * throws.
     */
    public static void init(Context context)
    {
    	mainHandler = new Handler(context.getMainLooper());
    }

    public static void runOnUiThread(Runnable r)
    {
    	mainHandler.post(r);
    }

    /**
     * delay is in milliseconds.
     */
    public static void runOnUiThreadDelayed(Runnable r, int delay)
    {
    	mainHandler.postDelayed(r, delay);
    }

    /**
     * Builds and shows the dialog on the main thread. A null label leaves that button out. With at
     * least one button shown, back presses and outside taps can't dismiss the dialog.
     */
    public static void showAlert(final Activity activity, final CharSequence title, final CharSequence message, final String okln, final DialogInterface.OnClickListener okl, final String cnln, final DialogInterface.OnClickListener cnl)
    {
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(title);
                builder.setMessage(message);

                if(okln != null)
                    builder.setPositiveButton(okln, okl);

                if(cnln != null)
                    builder.setNegativeButton(cnln, cnl);

                Dialog dlg = builder.create();
                if(okln != null || cnln != null)
                {
                    dlg.setCancelable(false);
                    dlg.setCanceledOnTouchOutside(false);
                }
                dlg.show();
            }
        });
    }
}
