/*
 * Sends requests to the Google Bookmarks web endpoints through an HttpClient that carries the
 * session cookies. setup must be called first: it builds the client, loads AuthConfig, and in
 * web-login mode refreshes the login with AutoLogin, then installs the stored cookie, user agent
 * and signature. Each request goes through checkResponse, which turns bad status codes and
 * redirects into exceptions. Calls that change bookmarks send the signature as a form token.
 * updateBookmark and querySignature read a fresh signature from an RSS query, and several calls
 * write the client's cookies back into AuthConfig afterwards.
 */
package com.brarilin.gbookmark.network;

import android.content.Context;

import com.brarilin.gbookmark.ErrorReporter;
import com.brarilin.gbookmark.config.AuthConfig;
import com.brarilin.gbookmark.config.AuthConfigManager;
import com.brarilin.gbookmark.network.http.CookieList;
import com.brarilin.gbookmark.network.http.HttpClient;
import com.brarilin.gbookmark.network.http.HttpClientFactory;
import com.brarilin.gbookmark.network.http.HttpForm;
import com.brarilin.gbookmark.network.http.Request;
import com.brarilin.gbookmark.network.http.Response;
import com.brarilin.gbookmark.network.web.GoogleBookmark;
import com.brarilin.gbookmark.store.Bookmark;
import com.brarilin.gbookmark.util.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.xml.sax.SAXException;

public class RemoteConnection {
  private HttpClient http = null;
  /**
   * Form token sent with uploads, updates and deletes; null until setup or querySignature fills
   * it.
   */
  private String signature = null;
  private AuthConfig mAuthConfig = null;
  /**
   * Group 1 captures the link text of the first anchor whose href looks up the label ^none, up to
   * the next '<'.
   */
  private static final Pattern UNLABELED_PATTERN = Pattern.compile(
      "<a\\s+href=\"/bookmarks/lookup\\?q=label:%5Enone&amp;[^\"]*\" [^>]*>([^<]+)"
  );

  public RemoteConnection() {
  }

  public void setup(Context context, boolean webLogin) throws AuthException {
    http = HttpClientFactory.createHttpClient();
    // Copied so that adding User-Agent below leaves the shared default header map unchanged.
    HashMap<String, String> defaultHeaders = new HashMap<>(GoogleBookmark.DEFAULT_HEADERS);
    mAuthConfig = AuthConfigManager.load(context);

    if (webLogin) {
      try {
        // A saved account is required before the WebView login is tried; without one, setup fails
        // here.
        if (!mAuthConfig.hasAccount()) {
          throw new AuthException("cookie preference is null");
        }

        AutoLogin.getInstance().login(context);

        // Read after login has finished or timed out, so the values come from the refreshed config
        // when the page loaded in time.
        String userAgent = mAuthConfig.getUserAgent();
        if (userAgent != null) {
          defaultHeaders.put(
              "User-Agent",
              userAgent
          );
        }

        CookieList cookie = CookieList.parse(mAuthConfig.getCookie());

        http.setCookie(cookie);

        signature = mAuthConfig.getSignature();
      }
      catch (JSONException e) {
        // A malformed stored cookie list from CookieList.parse is reported as an auth failure.
        throw new AuthException("json perse error");
      }

      http.setDefaultHeader(defaultHeaders);
    }
    else {
      // In this mode the client starts with no cookie, and the default headers are not installed.
      http.setCookie(null);
    }
  }

  public void shutdown() {
  }

  /**
   * The checks run in order. For example, 404 gives AuthException, 503 gives IOException, and 204
   * gives an unchecked RuntimeException. A 200 reached through a redirect gives AuthException when
   * failOnRedirect is set, and every caller here sets it.
   */
  private <T> Response<T> checkResponse(Response<T> response, boolean failOnRedirect) throws IOException {
    if (response.statusCode >= 400 && response.statusCode < 500) {
      throw new AuthException("unexpected status code: " + response);
    } else if (response.statusCode >= 500 && response.statusCode < 600) {
      throw new IOException("Internal Server error: " + response);
    } else if (response.statusCode != 200) {
      throw new RuntimeException("unexpected status code: " + response);
    } else if (failOnRedirect && response.redirectFrom != null) {
      throw new AuthException("redirection: " + response);
    }

    return response;
  }

  /**
   * Serialises the client's current cookie list and saves it with the given user name and mode.
   */
  private synchronized void storeCookie(Context context, String userName, boolean cookieOnly) {
    String cookie = http.getCookie().toString();
    mAuthConfig.setAccount(userName, cookie, cookieOnly);
  }

  /**
   * Saves any cookies the server changed during the last request, keeping the stored user name and
   * login mode.
   */
  private synchronized void updateCookies() {
    storeCookie(null, mAuthConfig.getUserName(), mAuthConfig.isWebLogin());
  }

  public void uploadSelection(Iterable<Bookmark> bookmarks) throws IOException {

    HttpForm form = new HttpForm(
      "post",
      "https://www.google.com/bookmarks/mark?op=upload_selection"
    ).put(
      "sig",
      signature
    ).put(
      "delimiter",
      ","
    );

    // Field names are numbered from 1, so the first bookmark is sent as bm_1, url_1, ttl_1, lbl_1,
    // not_1 and ts_1.
    int i = 1;
    for (Bookmark bm : bookmarks) {
      form.put(
        "bm_" + i,
        "X"
      ).put(
        "url_" + i,
        bm.url
      ).put(
        "ttl_" + i,
        bm.title
      ).put(
        "lbl_" + i,
        bm.label
      ).put(
        "not_" + i,
        bm.note
      ).put(
        "ts_" + i,
        bm.timestamp
      );

      i ++;
    }

    Response<String> res = http.requestString(form.toPostRequest());

    // A redirect, such as one to a sign-in page, counts as a failed upload.
    checkResponse(res, true);
  }

  public String updateBookmark(Bookmark bookmark) throws IOException {
    Response<String> res = http.requestString(
        GoogleBookmark.CLASSIC_BUILDER.updateBookmark(
            bookmark.title,
            bookmark.url,
            bookmark.label,
            bookmark.note,
            signature
        )
    );

    checkResponse(res, true);

    // After the update, one RSS item is fetched to pick up a new signature and the update result.
    Response<String> rssRes = http.requestString(
        GoogleBookmark.CLASSIC_BUILDER.queryBookmarks(
            "rss",
            1,
            ""
        )
    );

    checkResponse(rssRes, true);

    try {
      // parseOr yields a null value when the tag is missing, so the previous signature is kept in
      // that case.
      Signature check = Signature.parseOr(rssRes.body);

      if (check.value != null) {
        signature = check.value;
        mAuthConfig.setSignature(signature);
        System.out.println(check.value);
      }

      // XML parse failures jump to the catches below, and the method then returns null instead of
      // the body.
      UpdateResultGetter.parse(rssRes.body, bookmark);

      updateCookies();

      // Returns the body of the update request, not the RSS body.
      return res.body;
    } catch (ParserConfigurationException e) {
      e.printStackTrace();
    } catch (SAXException e) {
      e.printStackTrace();
    }
    return null;
  }

  public String queryUnlabeledName() throws IOException {
    Request request = Request.createGet("https://www.google.com/bookmarks/");

    Response<String> response = http.requestString(request);
    checkResponse(response, true);

    // Returns null when the page has no such link.
    Matcher m = UNLABELED_PATTERN.matcher(response.body);
    if (m.find()) {
      System.out.println("gbookmark:" + m.group(1));
      return m.group(1);
    }
    return null;
  }

  public String queryBookmarks(String type, int count) throws IOException {
    Request request = GoogleBookmark.CLASSIC_BUILDER.queryBookmarks(type, count, "timespan");
    Response<String> response = http.requestString(request);
    checkResponse(response, true);

    return response.body;
  }

  public void querySignature() throws IOException {
    // Signature.parse throws a RuntimeException when the RSS holds no signature, unlike parseOr in
    // updateBookmark.
    signature = Signature.parse(queryBookmarks("rss", 1)).value;
    updateCookies();
    mAuthConfig.setSignature(signature);
  }

  public void deleteBookmark(Bookmark bookmark) throws IOException {
    Response<String> res = http.requestString(
        GoogleBookmark.CLASSIC_BUILDER.deleteBookmark(
            bookmark.id,
            signature
        )
    );

    checkResponse(res, true);

    updateCookies();

    ErrorReporter.debug_log(this, "delete res: " + res.body);
  }

  /**
   * Both export methods fetch the same page; this one returns the raw bytes instead of writing a
   * file.
   */
  public ByteBuffer exportBookmarks() throws IOException {
    Response<ByteBuffer> res = http.requestByteBuffer(
        Request.createGet("https://www.google.com/bookmarks/bookmarks.html")
    );

    checkResponse(res, true);

    return res.body;
  }

  public void exportBookmarks(File bookmarks) throws IOException {
    Response<String> res = http.requestString(
        Request.createGet("https://www.google.com/bookmarks/bookmarks.html")
    );

    checkResponse(res, true);

    IOUtils.copy(res.body, new FileOutputStream(bookmarks));
  }
}
