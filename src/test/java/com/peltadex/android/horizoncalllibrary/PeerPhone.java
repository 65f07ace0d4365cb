package com.peltadex.android.horizoncalllibrary;

import com.valnorix.start.Phone;

import java.io.File;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The second party of the tests that need two phones online at once: the app's start in a JVM of
 * its own, driven by the start's commands on standard input. Tests begin behind the licence check.
 */
@RunWith(RobolectricTestRunner.class)
public class PeerPhone
{
	private static final File Output = new File(StubServers.Data, "peer.log");
	private static Process peer;
	private static Writer commands;
	private static int seen;

	@Test
	public void run() throws Exception
	{
		Preferences.setBoolean(Preference.LicenceCheckSuccessful, true);
		StubServers.PrepareDevice();
		new Phone().run();
	}

	/**
	 * Starts the peer and registers it through its registration screens with the given number;
	 * returns its whole number once its push channel is open.
	 */
	public static String Start(String number) throws Exception
	{
		seen = 0;
		peer = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Drobolectric.usePreinstrumentedJars=false", "-Djava.library.path=target/native",
				"-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
				"-Djavax.net.ssl.trustStorePassword=changeit", "-cp", System.getProperty("java.class.path"),
				"org.junit.runner.JUnitCore", PeerPhone.class.getName()).redirectErrorStream(true).redirectOutput(Output).start();
		Runtime.getRuntime().addShutdownHook(new Thread(peer::destroy));
		commands = new OutputStreamWriter(peer.getOutputStream(), StandardCharsets.UTF_8);
		Expect("[phone] ready", 120);
		Say("tap buttonWelcomeNext", "tap buttonWelcomeNext", "tap buttonWelcomeNext", "tap buttonRegister",
				"type editTextNumber " + number, "tap toggleButtonAgree", "tap buttonNext");
		String[] code = StubServers.ActivationCode(number);
		// Page two shows once the app has the server's answer.
		StubServers.Await(() -> {
			Say("show");
			Thread.sleep(500);
			return Printed().indexOf("editTextCode", seen) >= 0;
		}, 30);
		Say("type editTextCode " + code[1], "tap buttonNext");
		// Past the first-run tutorial to the main screen.
		Expect("screen: TutorialActivity", 30);
		Say("tap buttonNext1", "tap buttonNext2", "tap buttonFinish");
		Expect("screen: MainActivity", 30);
		StubServers.Await(() -> StubServers.Log().contains("push channel of " + code[0] + " open"), 60);
		return code[0];
	}

	public static void Stop() throws Exception
	{
		if (peer == null)
			return;
		Say("quit");
		if (!peer.waitFor(20, TimeUnit.SECONDS))
			peer.destroy();
	}

	public static void Say(String... lines) throws Exception
	{
		for (String line : lines)
			commands.write(line + "\n");
		commands.flush();
	}

	/** Waits until the peer prints the text after what an earlier expectation matched. */
	public static void Expect(final String text, int seconds) throws Exception
	{
		StubServers.Await(() -> Printed().indexOf(text, seen) >= 0, seconds);
		seen = Printed().indexOf(text, seen) + text.length();
	}

	private static String Printed() throws Exception
	{
		return new String(Files.readAllBytes(Output.toPath()), StandardCharsets.UTF_8);
	}
}
