package app.model;

/**
 * One input of a remote task: the uploaded source file's path on the file host.
 */
public class RecordInput {

    private String path;

    public RecordInput(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
