package http;

import android.os.Build;

/**
 * The User-Agent this device's HTTP stack sends.
 */
public class UserAgentUtils {

    /**
     * The system's http.agent (e.g. "Dalvik/2.1.0 (Linux; U; Android 13; Pixel 7 Build/TQ3A.230901.001)"),
     * or the same form built from Build when it is not set. Characters a header cannot carry
     * become '?'.
     */
    public static String getUserAgent() {
        String agent = System.getProperty("http.agent");
        if (agent == null || agent.isEmpty()) {
            agent = "Dalvik/2.1.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + " Build/" + Build.ID + ")";
        }
        StringBuilder sb = new StringBuilder(agent.length());
        for (int i = 0; i < agent.length(); i++) {
            char c = agent.charAt(i);
            sb.append(c >= ' ' && c <= '~' ? c : '?');
        }
        return sb.toString();
    }
}
