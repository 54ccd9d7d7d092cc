/*
 * Copies text to the system clipboard as a plain-text clip, returning false and printing the stack
 * trace when getting the service or setting the clip throws.
 */
package app.util2;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * 剪切板工具类
 */
public abstract class ClipboardUtils 
{
	public static boolean copyText(Context context, String text)
	{
		try
		{
			ClipboardManager cm = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("Label", text);
			cm.setPrimaryClip(clip);
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
}
