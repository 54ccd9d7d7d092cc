package app.codec;

import android.util.Base64;

/**
 * Base64 text codec; flags are android.util.Base64's (0 is DEFAULT).
 */
public abstract class StringCodec {

    /**
     * Throws IllegalArgumentException when the text is not valid Base64.
     */
    public static byte[] decode(String str, int flags) {
        return Base64.decode(str, flags);
    }
}
