// Stand-in for the device's web engine (Robolectric's WebView loads nothing): fetches pages, tells the page's client, runs the app's page scripts; renders nothing.
package com.valnorix.start;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * loadUrl, postUrl and loadDataWithBaseURL load a page as a browser does: the page is fetched over
 * HTTP(S) off the main thread, with the device's trust store, and the WebViewClient hears
 * onPageStarted, then onPageFinished (after onReceivedError when the page can't be had) on the main
 * looper. A script "javascript:window.NAME.method(...)" calls that method of the interface
 * registered as NAME with the page's HTML, as the document gives it ("<html>...</html>"; a plain
 * text reply sits in a pre block). One line a page: address, status, size, title.
 */
@Implements(WebView.class)
public class WebEngine extends ShadowWebView {

	private static final Pattern Script = Pattern.compile("javascript:\\s*(?:window\\.)?(\\w+)\\.(\\w+)\\(.*", Pattern.DOTALL);
	private static final Pattern Document = Pattern.compile("<html[^>]*>(.*)</html>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	private static final Pattern Title = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	@RealObject
	private WebView view;
	private final Handler main = new Handler(Looper.getMainLooper());
	private String html = "<html><head></head><body></body></html>";
	private String title = "";

	@Implementation
	protected void loadUrl(String url) {
		loadUrl(url, null);
	}

	@Implementation
	protected void loadUrl(String url, Map<String, String> headers) {
		Matcher script = Script.matcher(url);
		if (script.matches()) {
			main.post(() -> Run(script.group(1), script.group(2)));
			return;
		}
		super.loadUrl(url, headers);
		Fetch(url, headers, null);
	}

	@Implementation
	protected void postUrl(String url, byte[] postData) {
		super.loadUrl(url, null);
		Fetch(url, null, postData);
	}

	@Implementation
	protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		main.post(() -> Client().onPageStarted(view, baseUrl, null));
		main.post(() -> Loaded(baseUrl, 200, mimeType, data));
	}

	@Implementation
	protected String getTitle() {
		return title;
	}

	private WebViewClient Client() {
		return getWebViewClient() != null ? getWebViewClient() : new WebViewClient();
	}

	private void Fetch(String url, Map<String, String> headers, byte[] form) {
		main.post(() -> Client().onPageStarted(view, url, null));
		new Thread(() -> {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				try {
					if (headers != null) {
						headers.forEach(connection::setRequestProperty);
					}
					if (form != null) {
						connection.setRequestMethod("POST");
						connection.setDoOutput(true);
						connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						try (OutputStream out = connection.getOutputStream()) {
							out.write(form);
						}
					}
					int status = connection.getResponseCode();
					try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
						String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
						String type = connection.getContentType();
						main.post(() -> Loaded(url, status, type, body));
					}
				} finally {
					connection.disconnect();
				}
			} catch (IOException e) {
				int error = e instanceof SSLException ? WebViewClient.ERROR_FAILED_SSL_HANDSHAKE
						: e instanceof UnknownHostException ? WebViewClient.ERROR_HOST_LOOKUP : WebViewClient.ERROR_CONNECT;
				main.post(() -> {
					System.out.println("[phone] page: " + url + " error " + error + " (" + e + ")");
					Client().onReceivedError(view, error, e.toString(), url);
					Client().onPageFinished(view, url);
				});
			}
		}, "web engine").start();
	}

	/** The page is in: its document as the browser builds it (a text reply in a pre block), then onPageFinished. */
	private void Loaded(String url, int status, String type, String body) {
		Matcher document = Document.matcher(body);
		if (type != null && !type.startsWith("text/html")) {
			html = "<html><head></head><body><pre style=\"word-wrap: break-word; white-space: pre-wrap;\">"
					+ body.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</pre></body></html>";
		} else {
			html = "<html>" + (document.find() ? document.group(1) : "<head></head><body>" + body + "</body>") + "</html>";
		}
		Matcher found = Title.matcher(html);
		title = found.find() ? found.group(1).trim() : "";
		System.out.println("[phone] page: " + url + " " + status + ", " + body.length() + " bytes, \"" + title + "\"");
		if (getWebChromeClient() != null) {
			getWebChromeClient().onProgressChanged(view, 100);
		}
		Client().onPageFinished(view, url);
	}

	/** The page's script hands the document to the app's interface. */
	private void Run(String name, String method) {
		Object target = getJavascriptInterface(name);
		for (Method candidate : target == null ? new Method[0] : target.getClass().getMethods()) {
			if (candidate.getName().equals(method) && candidate.isAnnotationPresent(JavascriptInterface.class)) {
				try {
					candidate.setAccessible(true);
					candidate.invoke(target, html);
				} catch (ReflectiveOperationException e) {
					System.out.println("[phone] page script " + name + "." + method + ": " + e.getCause());
				}
			}
		}
	}
}
