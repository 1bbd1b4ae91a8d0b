/*
 * Holds a login account (user name, cookie, web-login flag) plus a signature and user agent in
 * memory only; subclasses add storage by overriding the setters and clear().
 */
package com.brarilin.gbookmark.config;

public class AuthConfig {
    protected String userName;
    protected String cookie;
    protected String signature;
    protected String userAgent;
    protected boolean webLogin;

    public static boolean isEmptyString(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Leaves userName as an empty string rather than null while nulling the other strings.
     */
    public AuthConfig clear() {
        userName = "";
        cookie = null;
        webLogin = false;
        signature = null;
        userAgent = null;
        return this;
    }

    public String getCookie() {
        return cookie;
    }

    public String getSignature() {
        return signature;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * An account needs a non-empty cookie and either the web-login flag or a non-empty user name;
     * for example cookie "x", user "" and webLogin false gives false, but the same with webLogin
     * true gives true.
     */
    public boolean hasAccount() {
        return !isEmptyString(cookie) && (webLogin || !isEmptyString(userName));
    }

    public boolean isWebLogin() {
        return webLogin;
    }

    public void setAccount(String user, String cookie, boolean weblogin) {
        this.userName = user;
        this.cookie = cookie;
        this.webLogin = weblogin;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }
}
