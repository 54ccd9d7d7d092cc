package views;

import java.util.List;

import model.MediaTask;

/**
 * The remote task list screen.
 */
public interface MediaTaskView extends TaskView {
    /**
     * No account is signed in, so nothing was asked.
     */
    void onLoginRequired();

    /**
     * The server no longer accepts the account's token.
     */
    void onSessionExpired();

    /**
     * One page of tasks; pageNumber and isLastPage are the server's.
     */
    void showPage(int pageNumber, boolean isLastPage, List<MediaTask> tasks);

    void onTaskDeleted(Long taskId);
}
