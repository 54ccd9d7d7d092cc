/*
 * Wraps android.util.Log with a per-instance tag and an on/off switch, with instances created
 * through forClass or forTag. Loading the class installs a process-wide uncaught-exception handler
 * that prints the stack trace and, when globalWriter is set, also writes it there with a
 * timestamp. It then passes the exception to the default handler that existed before, so normal
 * crash handling still happens.
 */
package app.util2;

import android.util.Log;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 类异常捕获及日志输出工具
 */
public class Logger
{
	private String tag;
	private PrintWriter writer = null;
	/**
	 * Off by default, so a Logger built with the constructor stays silent until setEnabled(true)
	 * is called.
	 */
	private boolean enabled = false;
	private static PrintWriter globalWriter;
	private static final Thread.UncaughtExceptionHandler defaultHandler;
	private static boolean globalEnabled = true;
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	static
	{
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
		{
			@Override
			public void uncaughtException(Thread thread, Throwable ex)
			{
				ex.printStackTrace();
				if (globalWriter != null)
				{
					String time = dateFormat.format(new Date());
					globalWriter.println("异常时间：" + time);
					ex.printStackTrace(globalWriter);
					globalWriter.flush();
				}
				if (defaultHandler != null) defaultHandler.uncaughtException(thread, ex);
			}
		});
	}

	public Logger(String tag)
	{
		this.tag = tag;
	}

	public static Logger forClass(Class<?> clazz)
	{
		return forClass(clazz, globalEnabled);
	}

	public static Logger forClass(Class<?> clazz, boolean enabled)
	{
		Logger logger = new Logger(clazz.getSimpleName());
		logger.setEnabled(enabled);
		return logger;
	}

	public static Logger forTag(String tag)
	{
		return forTag(tag, globalEnabled);
	}

	public static Logger forTag(String tag, boolean enabled)
	{
		Logger logger = new Logger(tag);
		logger.setEnabled(enabled);
		return logger;
	}

	/**
	 * Affects only loggers created afterwards, since forClass and forTag copy the flag at
	 * creation.
	 */
	public static void setGlobalEnabled(boolean globalEnabled)
	{
		Logger.globalEnabled = globalEnabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public void d(String message)
	{
		if (enabled) Log.d(tag, String.valueOf(message));
	}

	public void e(String message)
	{
		if (enabled) Log.e(tag, String.valueOf(message));
	}

	/**
	 * throwable must be non-null; a null message is logged as the text "null".
	 */
	public void e(Throwable throwable)
	{
		if (enabled) Log.e(tag, String.valueOf(throwable.getMessage()), throwable);
	}
}
