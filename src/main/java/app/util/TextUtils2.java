/*
 * Static helpers for charsets, formatting, blank checks, joining, dates, ids and URL encoding.
 * Most failures are printed and turned into a null result or the unchanged input rather than
 * thrown.
 */
package app.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public abstract class TextUtils2 {
    /**
     * Each constant is null if the runtime lacks that charset. toUtf8Bytes relies on UTF8 being
     * present.
     */
    public static final Charset UTF8 = charsetOf("UTF-8");
    public static final Charset GBK = charsetOf("GBK");
    public static final Charset GB2312 = charsetOf("GB2312");
    public static final Charset ISO88591 = charsetOf("ISO-8859-1");

    public static String bytesToString(byte[] bytes, String charset) {
        try {
            return new String(bytes, charset);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String bytesToUtf8String(byte[] bytes) {
        return bytesToString(bytes, "UTF-8");
    }

    public static String format2(String formatStr, Object... objs) {
        // The English locale keeps number formatting independent of the device, so "%.1f" with 1.5
        // gives "1.5" rather than a comma form.
        return formatLocale(Locale.ENGLISH, formatStr, objs);
    }

    public static String formatLocale(Locale locale, String format, Object... args) {
        return String.format(locale, format, args);
    }

    public static String formatDateTime(Date time) {
        // A new SimpleDateFormat each call avoids sharing that non-thread-safe class. The result
        // uses the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time);
    }

    public static String formatDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    public static Charset charsetOf(String name) {
        try {
            return Charset.forName(name);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] toUtf8Bytes(String str) {
        return str.getBytes(UTF8);
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static boolean hasEmpty(String... strArr) {
        if (strArr == null || strArr.length <= 0) {
            return true;
        }
        for (String str : strArr) {
            // For a non-empty array this is the exact negation of allNotEmpty. For a null or empty
            // array both report the "empty" side: hasEmpty gives true and allNotEmpty gives false.
            if (str == null || str.trim().length() <= 0) {
                return true;
            }
        }
        return false;
    }

    public static boolean isEmpty(String str) {
        // Whitespace counts as empty, so "  " gives true.
        return str == null || str.trim().length() <= 0;
    }

    public static boolean allNotEmpty(String... strArr) {
        if (strArr == null || strArr.length <= 0) {
            return false;
        }
        for (String str : strArr) {
            if (str == null || str.trim().length() <= 0) {
                return false;
            }
        }
        return true;
    }

    public static boolean isHttpUrl(String url) {
        if (isEmpty(url)) {
            return false;
        }
        String lowerCase = url.toLowerCase().trim();
        return lowerCase.startsWith("http://") || lowerCase.startsWith("https://");
    }

    public static String joinCollection(Collection col, String split) {
        // A null collection throws here, unlike joinArray, which returns null for a null array.
        return joinArray(col.toArray(new Object[0]), split);
    }

    public static String joinArray(Object[] array, String split) {
        if (array == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Null elements are appended as "null", and a null separator simply concatenates. For
        // example, {"a","b","c"} with "," gives "a,b,c".
        for (int i = 0; i < array.length; i++) {
            sb.append(array[i]);
            if (split != null && i < array.length - 1) {
                sb.append(split);
            }
        }
        return sb.toString();
    }

    public static Date parseDate(String text, String pattern) {
        DateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        try {
            return simpleDateFormat.parse(text);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String randomUuid() {
        // Gives 32 lower-case hex characters with the hyphens removed.
        return UUID.randomUUID().toString().replace("-", "").toLowerCase();
    }

    public static String urlDecode(String str) {
        return urlDecodeWithCharset(str, "UTF-8");
    }

    public static String urlDecodeWithCharset(String text, String charset) {
        try {
            // Returns the input unchanged if the charset name is not supported. Malformed percent
            // sequences throw instead.
            return URLDecoder.decode(text, charset);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return text;
        }
    }

    public static String urlEncode(String str) {
        return urlEncodeWithCharset(str, "UTF-8");
    }

    public static String urlEncodeWithCharset(String text, String charset) {
        try {
            // Spaces become "+", as URLEncoder does for form encoding.
            return URLEncoder.encode(text, charset);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return text;
        }
    }
}
