package net.renrofen;

public interface ConfigApi extends Presenter
{
	/**
	 * 加载配置信息
	 */
	void loadConfig(int channelId);

    /**
     * Called after config handling when no update prompt is shown.
     */
    void checkUpdate();
}
