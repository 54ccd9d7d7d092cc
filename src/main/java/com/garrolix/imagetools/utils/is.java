/*
 * Loads the library named native-lib once, when the class is first initialized, and declares seven
 * static native methods that are implemented in that library. An Exception thrown while loading is
 * printed and swallowed, so class initialization still completes.
 */
package com.garrolix.imagetools.utils;

import android.app.Application;

import com.garrolix.libs.java.annotations.NotProguard;

// JNI bindings to the bundled native library.
public class is {

    static {
        try {
            // Because this runs in the static initializer, the first call to any method here
            // triggers the load before that call proceeds.
            System.loadLibrary("native-lib");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @NotProguard
    public static native void ii(Application application, String accessKey, int maxOutSize);

    @NotProguard
    public static native boolean si(String outputFile, String command, String imgData);

    @NotProguard
    public static native String rii(String inputFile);

    @NotProguard
    public static native int fds(boolean debug);

    @NotProguard
    public static native boolean ex( String inputFile, String outputFolder);

    @NotProguard
    public static native boolean rt( String inputFile, String outputFile, int outputFormat );

    @NotProguard
    public static native boolean fp( String inputFile, String outputFile, boolean initCheck);
}
