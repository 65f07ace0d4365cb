package com.peltadex.android.horizoncalllibrary.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v13.app.FragmentTabHost;

import com.peltadex.android.horizoncalllibrary.CallManager;
import com.peltadex.android.horizoncalllibrary.PeerPhone;
import com.peltadex.android.horizoncalllibrary.StubServers;
import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The Browser tab's pages through the stand-in surf server: the node reserves the session, the
 * app's MacsClient carries each request as the tab's own fetch sends it to the local proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class LeanBrowsingTest
{
	@BeforeClass
	public static void startServers() throws Exception
	{
		StubServers.Start();
	}

	@AfterClass
	public static void stopServers() throws Exception
	{
		StubServers.Stop();
	}

	@Test
	public void pagesLoadThroughTheSurfServer() throws Exception
	{
		// Surfing is charged: the account starts with a voucher's credit.
		ServiceController<CallManager> service = PeerPhone.ComeOnline("7700900333");
		// A web server of this machine with a page worth deflating.
		HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final byte[] page = ("<html><body>" + String.join("", Collections.nCopies(200, "<p>lean page</p>")) + "</body></html>")
				.getBytes(StandardCharsets.UTF_8);
		web.createContext("/lean", exchange -> {
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		web.start();
		try
		{
			ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
			LeanBrowsingFragment browser = new LeanBrowsingFragment();
			activity.get().getFragmentManager().beginTransaction().add(android.R.id.content, browser).commitNow();

			String address = "http://127.0.0.1:" + web.getAddress().getPort() + "/lean";
			assertEquals(new String(page, StandardCharsets.UTF_8), browser.FetchPage(address));
			// A request long enough for MacsClient to deflate its batch, on the same connection to the same host.
			HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection(
					new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", browser.proxyPort)));
			connection.setRequestProperty("X-Lean", String.join("", Collections.nCopies(100, "lean")));
			assertEquals(page.length, connection.getInputStream().readAllBytes().length);
			// The stand-in web server's page through a tunnel.
			assertEquals("ERROR;Unknown account.", browser.FetchPage("https://127.0.0.1:8443/topup?cli=0"));
			// Nothing listens there: the surf server stops the request and the tab shows the app's error page.
			String error = browser.FetchPage("http://127.0.0.1:9/");
			assertTrue(error, error.startsWith(LeanLoadListener.Head + LeanLoadListener.PreStart + "java.net.SocketException"));

			String log = StubServers.Log();
			assertTrue(log, log.contains("surf: 17700900333 127.0.0.1:" + web.getAddress().getPort() + " GET /lean HTTP/1.1"));
			assertTrue(log, log.contains("surf: 17700900333 CONNECT 127.0.0.1:8443"));
			assertTrue(log, log.contains("surf: 17700900333 cannot reach 127.0.0.1:9"));
			activity.destroy();

			// The node's grant puts the Browser tab on the main screen.

			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			assertEquals(5, ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getTabCount());
		}
		finally
		{
			web.stop(0);
			service.destroy();
			CallManager.registrationThread = null;
		}
	}
}
