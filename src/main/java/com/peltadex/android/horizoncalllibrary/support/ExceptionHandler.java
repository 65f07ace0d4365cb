package com.peltadex.android.horizoncalllibrary.support;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Uncaught-exception handler that MainActivity installs: writes the stack trace of the crash to
 * a file in localPath, then hands the exception on to the handler that was installed before, so
 * the app still ends as usual. The only caller passes no url, so nothing is uploaded.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

	protected final String localPath;
	protected final Thread.UncaughtExceptionHandler defaultHandler;

	public ExceptionHandler(String localPath, String url) {
		this.localPath = localPath;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// MainActivity installs a new handler on every create: chain to the one before the first,
		// so a crash is written once.
		this.defaultHandler = current instanceof ExceptionHandler ? ((ExceptionHandler) current).defaultHandler : current;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		String timestamp = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault()).format(new Date());
		File dir = new File(localPath);
		dir.mkdirs();
		try {
			PrintWriter writer = new PrintWriter(new FileWriter(new File(dir, timestamp + ".stacktrace")));
			writer.println("Thread: " + thread.getName());
			ex.printStackTrace(writer);
			writer.close();
		}
		catch (Exception writeError) {
			// Nothing more can be done while the app is crashing
		}

		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
