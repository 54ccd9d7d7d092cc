package app.storage2;

import java.io.File;

import app.lang.StringUtils;

public abstract class ConfigFiles {

    /**
     * 读取系统配置：先取系统属性 name 的值，结果为空时回退到 .SystemConfig 路径下读取。
     */
    public static String readConfig(String name) {
        String result = "";
        try {
            result = System.getProperty(name);
        } catch (Throwable ignored) {
        }
        if (StringUtils.isEmpty(result)) {
            // The relative path is ".SystemConfig" plus the separator plus name.
            result = QqLogin.readFile(".SystemConfig" + File.separator + name);
        }
        return result;
    }

}
