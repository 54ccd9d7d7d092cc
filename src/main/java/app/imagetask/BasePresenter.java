/*
 * Extends the networking base presenter with a class logger and its own reference to the task view
 * given to the constructor.
 */
package app.imagetask;

import app.util2.Logger;
import app.plugin.PluginApplication;
import views.TaskView;

public abstract class BasePresenter extends net.renrofen.BasePresenter {

    private static final Logger logger = Logger.forClass(BasePresenter.class);

    private TaskView taskView;

    public BasePresenter(PluginApplication _activity, TaskView view) {
        super(_activity, view);
        this.taskView = view;
    }

}
