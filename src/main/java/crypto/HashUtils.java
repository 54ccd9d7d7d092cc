package crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests as lowercase hex text, e.g. md5("abc") gives "900150983cd24fb0d6963f7d28e17f72".
 */
public abstract class HashUtils {

    /**
     * SHA-1 of the text's UTF-8 bytes, 40 hex characters. Used for names derived from a path or
     * url, so one source always maps to one name.
     */
    public static String hash(String str) {
        return digest("SHA-1", str.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * MD5 of the text's UTF-8 bytes, 32 hex characters.
     */
    public static String md5(String str) {
        return digest("MD5", str.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * MD5 of the file's content, 32 hex characters. Throws IOException if the file can't be read.
     */
    public static String md5(File file) throws IOException {
        MessageDigest md = newDigest("MD5");
        try (InputStream is = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = is.read(buffer)) != -1) {
                md.update(buffer, 0, n);
            }
        }
        return toHex(md.digest());
    }

    private static String digest(String algorithm, byte[] bytes) {
        return toHex(newDigest(algorithm).digest(bytes));
    }

    private static MessageDigest newDigest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // MD5 and SHA-1 are always present on Android and the JVM.
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
