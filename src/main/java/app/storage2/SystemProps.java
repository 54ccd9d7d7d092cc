package app.storage2;

/**
 * 系统属性封装。
 */
public abstract class SystemProps {

    /** 清除指定的系统属性（异常时忽略），始终返回空字符串 */
    public static String clearProperty(String key){
        try {
            // This has a side effect: the named property is removed for the whole process.
            System.clearProperty(key);
        }catch (Throwable ignored){
        }
        return "";
    }
}
