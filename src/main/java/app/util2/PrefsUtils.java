package app.util2;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences工具
 */
public abstract class PrefsUtils
{
	/**
	 * All callers share one private preferences file named after the package.
	 */
	public static SharedPreferences getPreferences(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		return prefs;
	}
}
