package processor;

/**
 * A local image tool's presenter: the app and the screen it reports to (see
 * app.imagetask.ToolTaskBase). The tools add their own calls in sub-interfaces.
 */
public interface ToolProcessor {
}
