/*
 * State model shared by the login screen and one worker thread. It tracks the browser's busy flag
 * and URL from page events, a count of background jobs, and whether the browser sits on the target
 * prefix. completeLogin runs connectServer on a new thread and records success in mCompleteLogin
 * or a failure kind in mError. Each mutator calls setChanged, but the callers must call
 * notifyObservers themselves.
 */
package com.brarilin.gbookmark.activity.account.model;

import android.content.Context;

import com.brarilin.gbookmark.ErrorReporter;
import com.brarilin.gbookmark.config.AuthConfig;
import com.brarilin.gbookmark.config.AuthConfigManager;
import com.brarilin.gbookmark.network.AuthException;
import com.brarilin.gbookmark.network.RemoteConnection;
import com.brarilin.gbookmark.network.http.CookieListDao;

import java.io.IOException;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;

public class WebLogin extends Observable
{
	private String			mWebBrowserURL			= null;
	private boolean			mWebBrowserBusy			= false;
	private int				mBackgroundBusyCount	= 0;
	private boolean			mLoggedInOnWebBrowser	= false;
	private volatile boolean	mCompleteLogin			= false;

	private volatile GBookmarkError	mError				= GBookmarkError.no_error;

	private String			mTargetUrlPrefix;

	public WebLogin(String targetUrlPrefix)
	{
		mTargetUrlPrefix = targetUrlPrefix;
	}

	/**
	 * Joins the arrays in order; for example, [a,b] and [c] give [a,b,c]. Indices stay in bounds,
	 * and any JSONException is rethrown unchecked.
	 */
	private JSONArray concatJsonArray(final JSONArray ... arrays)
	{
		final JSONArray all = new JSONArray();
		for (final JSONArray array : arrays)
			for (int i = 0; i < array.length(); ++i)
				try
				{
					all.put(array.get(i));
				}
				catch (final JSONException e)
				{
					throw new RuntimeException(e);
				}
		return all;
	}

	private GBookmarkError getError()
	{
		return mError;
	}

	/**
	 * Counts background jobs, with each true call paired with a false call in completeLogin's
	 * finally. Clearing loggedIn stops the activity's idle branch from starting a second
	 * completeLogin.
	 */
	private synchronized void setBackgroundBusy(final boolean busy)
	{
		mBackgroundBusyCount += busy ? 1 : -1;
		mLoggedInOnWebBrowser = false;
		setChanged();
	}

	public void completeLogin(final Context context, final String userAgent, final CookieListDao.CookieManager cookieManager)
	{
		setBackgroundBusy(true);
		notifyObservers();
		// Failures map to error kinds: AuthException to authorized_error, IOException to
		// network_error, and other runtime exceptions are reported and become unknown_error.
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				try
				{
					try
					{
						connectServer(context, userAgent, cookieManager);
						mCompleteLogin = true;
						// Success also clears any error left over from an earlier attempt.
						mError = GBookmarkError.no_error;
					}
					catch (final AuthException e)
					{
						mError = GBookmarkError.authorized_error;
					}
					catch (final IOException e)
					{
						mError = GBookmarkError.network_error;
					}
					catch (final RuntimeException e)
					{
						ErrorReporter.handleException(this, true, e);
						mError = GBookmarkError.unknown_error;
					}
				}
				finally
				{
					// The finally block ensures the count drops and observers are told even when
					// an unexpected throwable escapes.
					setBackgroundBusy(false);
					notifyObservers();
				}
			}
		}).start();
	}

	/**
	 * Merges root-path cookies from the two account hosts into one JSON array and saves it with
	 * the user agent into AuthConfig before any network call. It then opens a RemoteConnection and
	 * queries the signature, always shutting the connection down afterwards.
	 */
	void connectServer(final Context context, final String userAgent, final CookieListDao.CookieManager cookieManager) throws IOException
	{
		final JSONArray cookies =
			concatJsonArray(
				CookieListDao.getAll(cookieManager, "accounts.google.com", "/"),
				CookieListDao.getAll(cookieManager, "www.google.com", "/"));

		final AuthConfig config = AuthConfigManager.load(context);
		config.setAccount("", cookies.toString(), true);
		config.setUserAgent(userAgent);
		final RemoteConnection connection = new RemoteConnection();
		try
		{
			connection.setup(context, true);
			connection.querySignature();
		}
		finally
		{
			connection.shutdown();
		}
	}

	/**
	 * Read-and-reset under the lock, so a second call returns no_error until a new failure is
	 * recorded.
	 */
	public synchronized GBookmarkError consumeError()
	{
		final GBookmarkError r = getError();
		mError = GBookmarkError.no_error;
		return r;
	}

	public synchronized void finishPageLoading(final String url)
	{
		mWebBrowserURL = url;
		mWebBrowserBusy = false;
		// A URL that begins with the constructor's prefix counts as logged in; a null URL does
		// not.
		mLoggedInOnWebBrowser = (url != null) && url.startsWith(mTargetUrlPrefix);
		setChanged();
	}

	public boolean getBackgroundBusy()
	{
		return mBackgroundBusyCount > 0;
	}

	/**
	 * Busy if the page is still loading or at least one background job is running.
	 */
	public boolean getBusy()
	{
		return mWebBrowserBusy || getBackgroundBusy();
	}

	public boolean hasError()
	{
		return mError != GBookmarkError.no_error;
	}

	public boolean isCompleteLogin()
	{
		return mCompleteLogin;
	}

	public boolean isLoggedInOnWebBrowser()
	{
		return mLoggedInOnWebBrowser;
	}

	public synchronized void startPageLoading(final String url)
	{
		mWebBrowserURL = url;
		mWebBrowserBusy = true;
		mLoggedInOnWebBrowser = false;
		// A new page load clears an earlier completion, so only a login made after the latest
		// navigation leads to submit.
		mCompleteLogin = false;
		setChanged();
	}

}
