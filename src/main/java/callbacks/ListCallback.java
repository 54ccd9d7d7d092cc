package callbacks;

import java.util.List;

/**
 * Result of a server call that loads a list.
 *
 * @param <T> type of the list items
 */
public interface ListCallback<T> {
    /**
     * @param success true when the list was loaded
     * @param list    the items, null or the previous contents on failure
     */
    void onResult(boolean success, List<T> list);
}
