package com.peltadex.android.horizoncalllibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.asynctask.ActivateTask;
import com.peltadex.android.horizoncalllibrary.asynctask.RegisterTask;
import com.peltadex.android.horizoncalllibrary.database.AppDb;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;
import com.peltadex.android.horizoncalllibrary.layout.MessagesActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * The second party of the tests that need two phones online at once: the app in a JVM of its own,
 * brought online by ComeOnline. It shows the screens the app opens and closes ("[peer] screen: X",
 * "[peer] closed: X") and takes commands on standard input: tap ID | type ID TEXT | open USEREXT (its
 * conversation) | query SQL | quit.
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
		Session.DEBUG = true;
		ShadowLog.stream = System.out;
		ServiceController<CallManager> service = ComeOnline(System.getProperty("peer.number"));
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).clearNextStartedActivities();
		List<ActivityController<? extends Activity>> screens = new ArrayList<>();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		say("online");
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null;)
			{
				Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				say("screen: " + type.getSimpleName());
				screens.add(Robolectric.buildActivity(type, intent).setup());
			}
			for (ActivityController<? extends Activity> screen : new ArrayList<>(screens))
				if (screen.get().isFinishing())
				{
					screens.remove(screen);
					screen.pause().stop().destroy();
					say("closed: " + screen.get().getClass().getSimpleName());
				}
			if (!in.ready())
			{
				Thread.sleep(50);
				continue;
			}
			String[] line = in.readLine().split(" ", 2);
			if (line[0].equals("quit"))
				break;
			if (line[0].equals("tap"))
				screens.get(screens.size() - 1).get().findViewById(app.getResources().getIdentifier(line[1], "id", app.getPackageName())).performClick();
			else if (line[0].equals("type"))
			{
				String[] view = line[1].split(" ", 2);
				((TextView) screens.get(screens.size() - 1).get().findViewById(app.getResources().getIdentifier(view[0], "id", app.getPackageName()))).setText(view[1]);
			}
			else if (line[0].equals("open"))
				screens.add(Robolectric.buildActivity(MessagesActivity.class, new Intent(app, MessagesActivity.class).putExtra(MessagesActivity.ARG_USEREXT, line[1])).setup());
			else if (line[0].equals("query"))
				say("row: " + Query(line[1]));
		}
		service.destroy();
	}

	/**
	 * Brings an account online behind the licence check, as a person does who activates the app
	 * and then leaves it and restarts the phone: the number is registered and activated from the
	 * main screen while the service it asks for is not yet running, the main screen is closed,
	 * and the service that the boot starts (the licence flag reset) registers with no main screen
	 * open, where the app's CheckLicence does nothing. Nothing sets the licence flag.
	 */
	public static ServiceController<CallManager> ComeOnline(String number) throws Exception
	{
		StubServers.PrepareDevice();
		Application app = RuntimeEnvironment.getApplication();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// A new account is prepaid with a voucher, so it may call and send.
		boolean isNew = !StubServers.Store().getJSONObject("accounts").has("1" + number);
		new RegisterTask(main.get(), isNew ? StubServers.UnusedVoucher() : "", "1", number).Execute();
		new ActivateTask(main.get(), StubServers.ActivationCode(number)[1], "1", number).Execute();
		StubServers.Await(() -> Preferences.getBoolean(Preference.AlreadyConfigured), 30);
		main.get().onBackPressed();
		main.pause().stop().destroy();

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent boot = null;
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;)
			boot = started;
		ServiceController<CallManager> service = Robolectric.buildService(CallManager.class, boot).create().startCommand(0, 1);
		// The first registration after an activation is a refresh.
		StubServers.Await(() -> Preferences.getBoolean(Preference.RegisterRefreshCompleted), 60);
		return service;
	}

	/** Starts the peer with the given number; returns its whole number once it is online. */
	public static String Start(String number) throws Exception
	{
		seen = 0;
		peer = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dpeer.number=" + number, "-Drobolectric.usePreinstrumentedJars=false", "-Djava.library.path=target/native",
				"-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
				"-Djavax.net.ssl.trustStorePassword=changeit", "-cp", System.getProperty("java.class.path"),
				"org.junit.runner.JUnitCore", PeerPhone.class.getName()).redirectErrorStream(true).redirectOutput(Output).start();
		Runtime.getRuntime().addShutdownHook(new Thread(peer::destroy));
		commands = new OutputStreamWriter(peer.getOutputStream(), StandardCharsets.UTF_8);
		Expect("[peer] online", 180);
		return "1" + number;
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

	/** The first row of a query on the app's database, its columns joined by spaces; null for no row. */
	public static String Query(String sql)
	{
		Cursor cursor = AppDb.getInstance().getWritableDatabase().rawQuery(sql, null);
		try
		{
			if (!cursor.moveToFirst())
				return null;
			String row = cursor.getString(0);
			for (int i = 1; i < cursor.getColumnCount(); i++)
				row += " " + cursor.getString(i);
			return row;
		}
		finally
		{
			cursor.close();
		}
	}

	private static String Printed() throws Exception
	{
		return new String(Files.readAllBytes(Output.toPath()), StandardCharsets.UTF_8);
	}

	private static void say(String text)
	{
		System.out.println("[peer] " + text);
	}
}
