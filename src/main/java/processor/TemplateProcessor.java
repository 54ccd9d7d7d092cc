package processor;

import java.util.List;

import app.storage.MediaInfo;

/**
 * The saved scale presets (t_template_scale): adding one and reading them all back. The list goes
 * to views.TemplateView.showHistory.
 */
public interface TemplateProcessor {
    void addHistory(MediaInfo item);

    void loadHistory();
}
