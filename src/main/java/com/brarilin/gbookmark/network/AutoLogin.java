/*
 * Refreshes the Google Bookmarks login by loading the bookmarks page in a hidden WebView. The
 * WebView is created on the main looper and left to run the page, and the WebView's stored session
 * decides whether the page loads. When that page or the time limit is reached, the cookies for two
 * Google hosts and the WebView's user agent are saved into AuthConfig. The WebView is then
 * destroyed on the main looper. login blocks its caller, so a caller on the main thread would wait
 * the full timeout before the posted setup could run.
 */
package com.brarilin.gbookmark.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brarilin.gbookmark.config.AuthConfig;
import com.brarilin.gbookmark.config.AuthConfigManager;
import com.brarilin.gbookmark.network.http.CookieListDao;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

public class AutoLogin {

  private static final AutoLogin sInstance = new AutoLogin();
  /**
   * Every WebView call is posted through this handler because a WebView must be built and used on
   * the main looper.
   */
  private Handler handler = new Handler(Looper.getMainLooper());

  public static AutoLogin getInstance() {
    return sInstance;
  }

  /**
   * Copies elements in argument order, so [a,b] and [c] give [a,b,c]; a JSONException is rethrown
   * unchecked.
   */
  private static JSONArray concatJsonArray(final JSONArray... args) {
    final JSONArray newArray = new JSONArray();

    for (JSONArray arr : args) {
      for (int i = 0; i < arr.length(); i++) {
        try {
          newArray.put(arr.get(i));
        }
        catch (JSONException e) {
          throw new RuntimeException(e);
        }
      }
    }

    return newArray;
  }


  /**
   * Mutable holder, because the lambda can only capture final locals and still needs to hand the
   * WebView and user agent back.
   */
  static class State {
    private WebView webView;
    private String userAgent;
  }

  @SuppressLint("SetJavaScriptEnabled")
  public synchronized void login(final Context context) {
    final State state = new State();
    final CountDownLatch latch = new CountDownLatch(1);

    handler.post(() -> {
      state.webView = new WebView(context);
      state.webView.getSettings().setJavaScriptEnabled(true);
      state.webView.getSettings().setSavePassword(true);
      state.webView.setWebChromeClient(new WebChromeClient());
      state.webView.setWebViewClient(new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
          if (url == null) {
            return;
          }
          if (url.startsWith("https://www.google.com/bookmarks/")) {
            // Releases the waiting thread once any page under the bookmarks path finishes,
            // including one reached after a login redirect.
            latch.countDown();
          }
        }
      });

      state.userAgent = state.webView.getSettings().getUserAgentString();
      state.webView.loadUrl("https://www.google.com/bookmarks/");
    });

    try {
      // The boolean result is ignored, so after 10000 ms the cookies are read whether or not the
      // page finished.
      latch.await(10000, TimeUnit.MILLISECONDS);
      CookieSyncManager.createInstance(context).sync();

      final CookieManager cm = CookieManager.getInstance();

      JSONArray accountsJsonArray = CookieListDao.getAll(cm::getCookie, "accounts.google.com", "/");
      JSONArray wwwJsonArray = CookieListDao.getAll(cm::getCookie, "www.google.com", "/");
      JSONArray newJsonArray = concatJsonArray(accountsJsonArray, wwwJsonArray);

      AuthConfig authConfig = AuthConfigManager.load(context);
      // Saved with an empty user name and the cookie-only flag set, replacing whatever account was
      // stored.
      authConfig.setAccount("", newJsonArray.toString(), true);

      authConfig.setUserAgent(state.userAgent);
    }
    catch (InterruptedException e) {
      e.printStackTrace();
    }
    finally {
      // Posted rather than run here because destroy must happen on the main looper. The handler
      // runs posts in order, so this runs after the setup post and webView is already set.
      handler.post(() -> {
        state.webView.stopLoading();
        state.webView.setWebChromeClient(null);
        state.webView.setWebViewClient(null);
        state.webView.destroy();
      });
    }
  }
}
