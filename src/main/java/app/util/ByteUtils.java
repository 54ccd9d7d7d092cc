package app.util;

public abstract class ByteUtils {
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Two lowercase hex digits per byte, in order, so {0x01, (byte) 0xab} gives "01ab". A null
     * array gives null.
     */
    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0f];
            out[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0f];
        }
        return new String(out);
    }
}
