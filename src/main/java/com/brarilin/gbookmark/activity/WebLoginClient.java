/*
 * Relays WebView page events into the activity's WebLogin model and notifies its observers after
 * each one. Certificate errors cancel the load and close the screen.
 */
package com.brarilin.gbookmark.activity;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brarilin.gbookmark.ErrorReporter;

class WebLoginClient extends WebViewClient
{
	final WebLoginActivity activity;

	WebLoginClient(final WebLoginActivity activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public void onPageFinished(final WebView view, final String url)
	{
		super.onPageFinished(view, url);
		ErrorReporter.debug_log(this, String.format("page loaded:%s", url));
		// finishPageLoading only marks the model changed; the explicit notifyObservers is what
		// actually calls the observers.
		activity.mWebLogin.finishPageLoading(url);
		activity.mWebLogin.notifyObservers();
	}

	@Override
	public void onPageStarted(final WebView view, final String url, final Bitmap favicon)
	{
		super.onPageStarted(view, url, favicon);
		activity.mWebLogin.startPageLoading(url);
		activity.mWebLogin.notifyObservers();
	}

	@Override
	public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error)
	{
		// The load is cancelled at once; pressing OK closes the whole login activity.
		handler.cancel();
		new AlertDialog.Builder(view.getContext())
				.setTitle("Security error")
				.setMessage("There are problems with the security certificate for this site.\n" +
					"Please try other login method.")
				.setPositiveButton("OK",
					(dialog, which) -> activity.finish())
				.create()
				.show();
	}

	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, final String url)
	{
		// Returning false lets the WebView load every URL itself, including login redirects.
		super.shouldOverrideUrlLoading(view, url);
		return false;
	}

}
