package processor;

/**
 * The remote media tasks of the signed-in account: one page of the list, and deleting one.
 */
public interface MediaTaskProcessor {
    void loadTasks(int pageIndex);

    void deleteTask(Long taskId);
}
