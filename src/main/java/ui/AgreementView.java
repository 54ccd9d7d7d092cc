package ui;

import android.app.Activity;

/**
 * The start screen as its config presenter (WelcomePresenter) sees it: the consent-gate activity.
 */
public interface AgreementView extends ActivityCallback {
    Activity getActivity();

    /**
     * A message from a string resource, e.g. the config request failed.
     */
    void showToast(int resId);

    /**
     * The start screen closes: the user disagreed, or this package version is newer than the
     * server's current one.
     */
    void closeScreen();

    /**
     * An update is required or suggested: the text and the APK URL.
     */
    void showUpdate(String message, String downloadUrl);

    /**
     * Config and login are done: go on past the start screen.
     */
    void navigateNext();
}
