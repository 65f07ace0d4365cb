/*
 * Checks that the crash handler MainActivity installs writes a .stacktrace file into
 * FileSystem.LogFileDir, naming the crashing thread and the exception. It also checks that the
 * handler then passes the throwable on to the default handler that was in place before it.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import static org.junit.Assert.assertTrue;

import com.peltadex.android.horizoncalllibrary.support.FileSystem;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashLogTest
{
	@Test
	public void crashTraceIsWrittenToTheLogFolderAndHandedOn() throws Exception
	{
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		final List<Throwable> handedOn = new ArrayList<Throwable>();
		// A recording handler replaces the default, so the crash does not end the test run; the
		// handler MainActivity installs is expected to chain to it.
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
		File logs = new File(FileSystem.LogFileDir);
		Clear(logs);
		try
		{
			// MainActivity installs the handler as it starts.
			Robolectric.buildActivity(MainActivity.class).setup();
			Thread crashing = new Thread(() -> { throw new IllegalStateException("crash for the log"); }, "Crasher");
			crashing.start();
			// Joining makes sure the handler has finished writing before the folder is read.
			crashing.join();

			String trace = "";
			for (File file : logs.listFiles((dir, name) -> name.endsWith(".stacktrace")))
				trace += new String(Files.readAllBytes(file.toPath()), "UTF-8");
			assertTrue(trace, trace.contains("Thread: Crasher"));
			assertTrue(trace, trace.contains("IllegalStateException: crash for the log"));
			// The platform's own handler still ends the app.
			assertTrue(handedOn.stream().anyMatch(ex -> "crash for the log".equals(ex.getMessage())));
		}
		finally
		{
			Thread.setDefaultUncaughtExceptionHandler(before);
			Clear(logs);
		}
	}

	private static void Clear(File logs)
	{
		File[] files = logs.listFiles();
		// listFiles returns null when the folder does not exist, in which case the loop does
		// nothing.
		for (int i = 0; files != null && i < files.length; i++)
			files[i].delete();
	}
}
