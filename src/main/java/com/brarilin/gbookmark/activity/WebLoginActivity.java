/*
 * Hosts a WebView sign-in page and turns a finished browser login into a stored account.
 * WebLoginView owns the widgets and redraws the spinner and URL label whenever the shared WebLogin
 * model notifies, while WebLoginClient feeds page start and finish events into that model. The
 * activity's own observer reacts to the same notifications. It shows an error toast, or finishes
 * through submit once login is complete, or, when the browser is idle on the target prefix, passes
 * the WebView's user agent and cookies to completeLogin.
 */
package com.brarilin.gbookmark.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brarilin.gbookmark.R;
import com.brarilin.gbookmark.activity.account.model.ErrorMessage;
import com.brarilin.gbookmark.activity.account.model.WebLogin;
import com.brarilin.gbookmark.platform.AsyncToast;
import com.brarilin.gbookmark.sync.JobManager;

import java.util.Observable;
import java.util.Observer;

public class WebLoginActivity extends Activity implements View.OnClickListener
{
	/**
	 * Observes the WebLogin model and keeps the progress bar and URL label in step with it; it
	 * also owns the WebView's lifetime.
	 */
	public static class WebLoginView implements Observer
	{
		String						 mHomeUrl;
		final ProgressBar			 mLoadingView;
		final WebView				 mWebView;
		final TextView				 mUrlView;
		final Button				 mHomeBtn;
		final WebLogin				 mWebLogin;

		/**
		 * setContentView must run before the findViewById calls, otherwise they find nothing.
		 */
		public WebLoginView(final Activity activity, final WebLogin webLogin)
		{
			activity.setContentView(R.layout.login_form_web);
			mLoadingView = activity.findViewById(R.id.progress);
			mWebView = activity.findViewById(R.id.web_form);
			mUrlView = activity.findViewById(R.id.url_view);
			mHomeBtn = activity.findViewById(R.id.home);

			initWebView();

			mWebLogin = webLogin;
			mWebLogin.addObserver(this);
		}

		/**
		 * Stops loading and detaches both clients and this observer before destroying the WebView,
		 * so late page events or model notifications no longer reach it.
		 */
		public void destroy()
		{
			mWebView.stopLoading();
			mWebView.setWebChromeClient(null);
			mWebView.setWebViewClient(null);
			mWebView.clearCache(true);
			mWebLogin.deleteObserver(this);
			mWebView.destroy();
		}

		@SuppressLint("SetJavaScriptEnabled")
		public void initWebView()
		{
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setSavePassword(true);
		}

		public void loadHomeUrl()
		{
			// mHomeUrl stays null until setHomeUrl is called; onCreate sets it before the first
			// load.
			mWebView.loadUrl(mHomeUrl);
		}

		public void setHomeUrl(final String url)
		{
			mHomeUrl = url;
		}

		public void setOnClickListener(final View.OnClickListener listener)
		{
			mHomeBtn.setOnClickListener(listener);
		}

		// implementation of Observer
		@Override
		public void update(final Observable observable, final Object data)
		{
			// completeLogin notifies from a worker thread, so widget changes are posted to the
			// WebView's thread. The busy flag is read at notify time, while the URL is read when
			// the posted code runs.
			if (observable == mWebLogin)
			{
				final boolean busy = mWebLogin.getBusy();
				mWebView.post(() -> {
					mLoadingView.setVisibility(busy ? View.VISIBLE : View.INVISIBLE);
					mUrlView.setText(mWebView.getUrl());
				});
			}
		}
	}

	/**
	 * Package-private so WebLoginClient can feed page events into the model.
	 */
	WebLogin mWebLogin;

	private WebLoginView			  mWebLoginView;

	/**
	 * Built before onCreate runs, but its callbacks only fire after loadHomeUrl at the end of
	 * onCreate, by which time mWebLogin is set.
	 */
	private final WebViewClient		  mWebViewClient	= new WebLoginClient(this);

	private final WebChromeClient	  mChromeClient		= new WebChromeClient();

	private void initWebView()
	{
		mWebLoginView.mWebView.setWebViewClient(mWebViewClient);
		mWebLoginView.mWebView.setWebChromeClient(mChromeClient);
	}

	public static Intent newIntent(final Context context)
	{
		return new Intent(context, WebLoginActivity.class);
	}

	/**
	 * Reports success, starts bookmark sync, then returns RESULT_OK to the caller and closes.
	 */
	private void submit()
	{
		new AsyncToast(this, getString(R.string.status_login_success)).showAsShort();
		JobManager.getInstance().startBookmarkSyncService(this, true);
		setResult(Activity.RESULT_OK);
		finish();
	}

	// implementation of OnClickListener
	@Override
	public void onClick(final View v)
	{
		switch (v.getId())
		{
		case R.id.home:
			mWebLoginView.loadHomeUrl();
			break;
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mWebLogin = new WebLogin("https://www.google.com/bookmarks/");
		mWebLoginView = new WebLoginView(this, mWebLogin);

		mWebLoginView.setOnClickListener(this);
		mWebLoginView.setHomeUrl("https://www.google.com/accounts/ServiceLogin?continue=https://www.google.com/bookmarks/");

		// Checks are ordered: a pending error wins, then completion, then an idle browser on the
		// target prefix. For example, when a page finishes on the prefix, loggedIn becomes true
		// and busy false, so completeLogin starts. Its setBackgroundBusy(true) clears loggedIn and
		// raises the count to 1, so the next notification does nothing. When the worker ends, the
		// count returns to 0 and either submit or the error toast follows.
		mWebLogin.addObserver((observable, data) -> {
			if (observable == mWebLogin)
				if (mWebLogin.hasError())
				{
					final ErrorMessage e = ErrorMessage.createFromError(this, mWebLogin.consumeError());
					new AsyncToast(this, e.errorMessage).showAsLong();
				}
				else if (mWebLogin.isCompleteLogin())
					submit();
				else if (!mWebLogin.getBusy())
					if (mWebLogin.isLoggedInOnWebBrowser())
					{
						// Cookies are read live from the WebView's CookieManager through a method
						// reference, one host at a time.
						final String userAgent = mWebLoginView.mWebView.getSettings().getUserAgentString();
						final CookieManager cookieManager = CookieManager.getInstance();

						mWebLogin.completeLogin(this, userAgent, cookieManager::getCookie);
					}
		});

		initWebView();

		// createInstance must precede the getInstance calls here and in onPause and onResume.
		CookieSyncManager.createInstance(this);

		// reset cookie sync manager
		CookieSyncManager.getInstance().startSync();

		mWebLoginView.loadHomeUrl();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		mWebLoginView.destroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Sync stops while paused and restarts in onResume.
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		CookieSyncManager.getInstance().startSync();
	}
}
