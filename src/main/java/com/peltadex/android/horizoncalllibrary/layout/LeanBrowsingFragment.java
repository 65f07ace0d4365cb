/*
 * The Go button sends the trimmed address to Browse, which fetches the page on a new thread and
 * posts the HTML to the WebView. The first fetch reserves a surf session on the node, opens a
 * listening socket on the loopback address and starts a MacsClient on it. Later fetches reuse that
 * client and port through an HTTP proxy at 127.0.0.1. Failures and refusals come back as small
 * HTML pages built from LeanLoadListener's pieces, so the WebView always gets a page. onDestroy
 * destroys the client.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.ReserveNodeType;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.leanbrowser.MacsClient;
import com.peltadex.android.horizoncalllibrary.network_v2.DNSHelper;
import com.peltadex.android.horizoncalllibrary.network_v2.INodeReserveResponse;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeResponse;
import com.peltadex.android.horizoncalllibrary.network_v2.ReserveNodeRequest;

/**
 * The Browser tab: pages are fetched through the lean-browser proxy (MacsClient), which carries
 * them from the surf server that the node reserves for this session.
 */
public class LeanBrowsingFragment extends Fragment
{
	private static final String logTag = LeanBrowsingFragment.class.getName();
	/**
	 * How long StartProxy waits for the node's surf reply before the fetch shows the server error
	 * page.
	 */
	private static final int SurfReplyTimeoutSeconds = 30;

	/**
	 * Any message sent to this handler stops the current load; it is replaced each time a view is
	 * created.
	 */
	public static Handler webviewStopLoadingHandler;
	/**
	 * Filled by addBlockedUrl from the proxy side and read by FetchPage on fetch threads, hence
	 * the synchronized list.
	 */
	protected static final List<String> blockedUrls = Collections.synchronizedList(new ArrayList<String>());

	protected WebView webView;
	protected EditText editTextUrl;
	protected Button buttonGo;
	protected MacsClient macsClient;
	/**
	 * Port of the loopback listening socket, picked by the system in StartProxy; 0 until a session
	 * exists.
	 */
	protected int proxyPort;

	public LeanBrowsingFragment()
	{

	}

	/**
	 * Called by the proxy when it refuses a request; the page shown then lists what was blocked.
	 */
	public static void addBlockedUrl(String url)
	{
		blockedUrls.add(url);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.lean_browser_view, container, false);

		webView = (WebView) view.findViewById(R.id.webView);
		editTextUrl = (EditText) view.findViewById(R.id.editTextUrl);
		buttonGo = (Button) view.findViewById(R.id.buttonGo);

		webView.getSettings().setJavaScriptEnabled(true);
		// Page JavaScript reaches the LeanLoadListener under the name HTMLOUT.
		webView.addJavascriptInterface(new LeanLoadListener(), "HTMLOUT");

		webviewStopLoadingHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				webView.stopLoading();
			}
		};

		buttonGo.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Browse(editTextUrl.getText().toString().trim());
			}
		});

		return view;
	}

	protected void Browse(final String url)
	{
		// The network work runs off the UI thread; the result is posted back because the WebView
		// must be touched on its own thread.
		new Thread(new Runnable()
		{
			public void run()
			{
				final String page = FetchPage(url);
				webView.post(new Runnable()
				{
					public void run()
					{
						// The requested address serves as base and history URL, so relative links
						// in the fetched HTML resolve against it.
						webView.loadDataWithBaseURL(url, page, "text/html", "utf-8", url);
					}
				});
			}
		}).start();
	}

	/**
	 * Reserves a surf session on the node once, then reads the page through the local proxy.
	 */
	protected String FetchPage(String url)
	{
		try
		{
			// Short-circuits once macsClient is set, so only the first fetch reserves a session;
			// if that reservation fails the server error page is shown.
			if (macsClient == null && !StartProxy(url))
			{
				return LeanLoadListener.Head + getString(R.string.Error_Server_Error) + LeanLoadListener.Tail;
			}
			// Sets MacsClient's shared loading flag before each request goes through the proxy.
			MacsClient.isLoading = true;
			Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getByName("127.0.0.1"), proxyPort));
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(proxy);
			if (connection.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN)
			{
				return LeanLoadListener.Head + LeanLoadListener.PreStart + blockedUrls.toString() + LeanLoadListener.PreEnd + LeanLoadListener.Tail;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) > 0)
			{
				page.write(buffer, 0, read);
			}
			in.close();
			// The body is decoded as UTF-8 whatever charset the server declared.
			return page.toString("UTF-8");
		}
		catch (Exception e)
		{
			Session.logMessage(logTag, "Error fetching " + url, e);
			// Any failure, including a failed reservation throwing, shows the exception text in a
			// pre block instead of a blank page.
			return LeanLoadListener.Head + LeanLoadListener.PreStart + e.toString() + LeanLoadListener.PreEnd + LeanLoadListener.Tail;
		}
	}

	protected boolean StartProxy(String url) throws Exception
	{
		ReserveNodeRequest request = new ReserveNodeRequest(0, false, null, false, "", ReserveNodeType.Surf);
		request.setSurfUrl(url);
		request.SendRequest();
		// Blocks up to 30 seconds; poll returns null on timeout.
		INodeReserveResponse response = request.getSurfResponseQueue().poll(SurfReplyTimeoutSeconds, TimeUnit.SECONDS);
		// NO_SURF_RESPONSE is a marker instance, so it is compared by identity.
		if (response == null || response == NodeResponse.NO_SURF_RESPONSE)
		{
			return false;
		}

		// The surf server comes as an IP or a host name; a name gets the domain suffix appended
		// and is resolved to an IP.
		String surfServer = response.getTerminalIdOfCallee();
		if (!DNSHelper.isIpAddress(surfServer))
		{
			surfServer = DNSHelper.ipFromFqdn(surfServer + DNSHelper.domainSuffix);
		}
		ServerSocket listeningSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		proxyPort = listeningSocket.getLocalPort();
		macsClient = new MacsClient(listeningSocket, surfServer, response.getTcpPort(), response.getConversationId());
		macsClient.threadProc();
		return true;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Null when no page was fetched or the reservation failed.
		if (macsClient != null)
		{
			macsClient.destroy();
		}
	}
}
