package com.peltadex.android.horizoncalllibrary.layout;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.R;

/**
 * Shows a web page (account, rates, history, top-up, FAQ, tracker, EULA...) passed as intent extras
 * by MainActivity.OpenBrowser.
 */
public class WebViewActivity extends HorizonActivity
{
	public static final String EXTRA_URL = "EXTRA_URL";
	public static final String EXTRA_TITLE = "EXTRA_TITLE";

	protected WebView webView;
	protected TextView textViewTitle;

	{
		activityType = "U";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);

		textViewTitle = (TextView) findViewById(R.id.textViewTitle);
		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		// Links open inside this screen rather than in an outside browser.
		webView.setWebViewClient(new WebViewClient());

		textViewTitle.setText(getIntent().getStringExtra(EXTRA_TITLE));
		webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
	}

	@Override
	public void onBackPressed()
	{
		if (webView.canGoBack())
		{
			webView.goBack();
		}
		else
		{
			super.onBackPressed();
		}
	}
}
