package com.peltadex.android.horizoncalllibrary;

import com.valnorix.start.AddressBook;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the stand-in servers (stubs/server/servers.py) on their fixed ports with an empty store,
 * and stops them. The certificate is kept between starts, so the trust store the JVM loaded once
 * stays valid.
 */
public class StubServers
{
	public static final File Data = new File("target/stub-server-test");
	private static Process server;

	/** Starts them with the given server settings (e.g. "--min-version", "2.0"). */
	public static void Start(String... settings) throws Exception
	{
		Files.createDirectories(Data.toPath());
		Files.deleteIfExists(new File(Data, "store.json").toPath());
		Launch(settings);
	}

	/** Stops them and starts them again on the store as it is, e.g. with an account setting changed there. */
	public static void Restart() throws Exception
	{
		Stop();
		Launch();
	}

	private static void Launch(String... settings) throws Exception
	{
		File log = new File(Data, "server.log");
		Files.deleteIfExists(log.toPath());
		// The ports are fixed: while another run holds them, this one waits.
		for (int attempt = 0; !Log().contains("READY"); attempt++)
		{
			if (attempt > 0)
			{
				server.destroy();
				if (attempt > 36)
					throw new IllegalStateException("the stand-in servers did not start: " + Log());
				Thread.sleep(5000);
			}
			List<String> command = new ArrayList<>(Arrays.asList("python3", "stubs/server/servers.py", "--data", Data.getPath()));
			command.addAll(Arrays.asList(settings));
			server = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			for (int i = 0; i < 300 && server.isAlive() && !Log().contains("READY"); i++)
				Thread.sleep(100);
		}
		System.setProperty("javax.net.ssl.trustStore", new File(Data, "tls/truststore.p12").getAbsolutePath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
	}

	public static void Stop() throws Exception
	{
		server.destroy();
		server.waitFor();
	}

	public static String Log() throws Exception
	{
		File log = new File(Data, "server.log");
		return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
	}

	/** The servers' store: accounts, pending activations, groups, messages. */
	public static JSONObject Store() throws Exception
	{
		return new JSONObject(new String(Files.readAllBytes(new File(Data, "store.json").toPath()), StandardCharsets.UTF_8));
	}

	/**
	 * Waits for the activation code given out for a number ending in the given digits; returns
	 * the whole number and the code.
	 */
	public static String[] ActivationCode(final String number) throws Exception
	{
		final String[] found = new String[2];
		Await(() -> {
			JSONObject pending = Store().getJSONObject("pending");
			for (Iterator<String> phones = pending.keys(); phones.hasNext();)
			{
				String phone = phones.next();
				if (phone.endsWith(number))
				{
					found[0] = phone;
					found[1] = pending.getJSONObject(phone).getString("code");
				}
			}
			return found[0] != null;
		}, 30);
		return found;
	}

	/** A voucher code the servers made at start and nobody has used. */
	public static String UnusedVoucher() throws Exception
	{
		JSONObject vouchers = Store().getJSONObject("vouchers");
		for (Iterator<String> codes = vouchers.keys(); codes.hasNext();)
		{
			String code = codes.next();
			if (vouchers.getJSONObject(code).isNull("usedBy"))
				return code;
		}
		throw new AssertionError("no voucher left");
	}

	/** What a phone has and Robolectric lacks: a storage card, and an address book (empty). */
	public static void PrepareDevice()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AddressBook.Install();
	}

	/** Turns the main looper (once there is one), where the app's tasks finish, until the condition holds. */
	public static void Await(Callable<Boolean> condition, int seconds) throws Exception
	{
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.call())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out; server log:\n" + Log());
			if (Looper.getMainLooper() != null)
				shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}
}
