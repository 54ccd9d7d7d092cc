/*
 * Keeps a name and the application context (not the given context itself); the ConfigSource
 * constructor also stores the source and takes its name.
 */
package app.bundle;

import android.content.Context;

public class ConfigHolder {

    private final Context context;
    private ConfigSource config;

    private final String name;

    public ConfigHolder(Context context, ConfigSource source) {
        this(context, source.getName());
        this.config = source;
    }

    public ConfigHolder(Context context, String name) {
        this.context = context.getApplicationContext();
        this.name = name;
    }
}
