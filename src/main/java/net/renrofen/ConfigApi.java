package net.renrofen;

public interface ConfigApi extends Presenter
{
	/**
	 * 加载配置信息
	 */
	void loadConfig(int channelId);

    /**
     * Logs in with the stored token (or anonymously, if allowed), then lets the view go on.
     * Called after config handling when no update prompt is shown.
     */
    void autoLogin();
}
