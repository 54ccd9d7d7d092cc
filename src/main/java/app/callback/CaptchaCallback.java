package app.callback;

/**
 * Result of a captcha check: the verify code on success, or a reason (possibly empty) on failure.
 */
public interface CaptchaCallback {
    void onResult(boolean success, String data);
}
