package app.storage2;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

public abstract class SpUtils {

    /** 从指定SP文件读取字符串，找不到返回默认值 */
    public static String getPref(Context context, String fileName, String key, String defaultVal) {
        // context must be non-null. Callers in this package check it before calling.
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE).getString(key, defaultVal);
    }

    /** 批量写入SP文件，同步commit */
    public static void putPrefs(Context context, String fileName, Map map) {
        // commit() blocks until the file is written. Every value is cast to String, so any other
        // type throws ClassCastException.
        SharedPreferences.Editor editor = context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit();
        if (editor == null ) {
            return;
        }
        Set<String> keys = map.keySet();
        for(String key: keys){
            editor.putString(key, (String) map.get(key));
        }
        editor.commit();
    }

}
