/*
 * Loads the login settings once per process and caches them in a static field, reading two
 * preference layouts: the default preferences with "login_name", "login_cookie" and "web_login"
 * keys, and a private "auth" file with "user", "cookie" and "weblogin" keys. Each subclass mirrors
 * its overridden setters into its own file with a synchronous commit, so fields and stored values
 * change together. load() must run before the config is used. Later calls ignore their context and
 * return the cached instance.
 */
package com.brarilin.gbookmark.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AuthConfigManager {
    /**
     * Shared by every caller of load(); null until the first load, and this class never resets it.
     */
    static AuthConfig sConfig;

    /**
     * Synchronized on the class so two threads calling first at the same time build only one
     * config and run the import once.
     */
    synchronized public static AuthConfig load(Context ctx) {
        if (sConfig == null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
            AuthConfig config = new AuthConfigFallback(pref);
            // When the default preferences hold no account, one found in the separate "auth" file
            // is moved into them (the auth file is then cleared, so a logout stays), and the cached
            // config writes only to the default file. The user agent is not copied.
            if (!config.hasAccount()) {
                //import
                AuthConfig authFileConfig = new AuthConfigPreference(ctx.getSharedPreferences("auth", Context.MODE_PRIVATE));
                if (authFileConfig.hasAccount()) {
                    config.setAccount(authFileConfig.getUserName(), authFileConfig.getCookie(), authFileConfig.isWebLogin());
                    config.setSignature(authFileConfig.getSignature());
                    authFileConfig.clear();
                }
            }
            sConfig = config;
        }
        return sConfig;
    }

    /**
     * Reads and writes the "auth" file layout; load() uses it only as the source of a one-time
     * import.
     */
    public static class AuthConfigPreference extends AuthConfig {
        final SharedPreferences mPref;

        public AuthConfigPreference(SharedPreferences pref) {
            this.userName = pref.getString("user", "");
            this.cookie = pref.getString("cookie", null);
            this.signature = pref.getString("signature", null);
            this.webLogin = pref.getBoolean("weblogin", false);
            this.userAgent = pref.getString("userAgent", null);
            this.mPref = pref;
        }

        @Override
        public synchronized AuthConfig clear() {
            // Removes every key in the backing file, not only the account keys, before resetting
            // the fields.
            mPref.edit().clear().commit();
            return super.clear();
        }

        @Override
        public synchronized void setAccount(String user, String cookie, boolean weblogin) {
            super.setAccount(user, cookie, weblogin);
            SharedPreferences.Editor editor = mPref.edit();
            editor.putString("user", user);
            editor.putString("cookie", cookie);
            editor.putBoolean("weblogin", weblogin);
            editor.commit();
        }

        @Override
        public synchronized void setSignature(String signature) {
            super.setSignature(signature);
            SharedPreferences.Editor editor = mPref.edit();
            editor.putString("signature", signature);
            editor.commit();
        }

        @Override
        public synchronized void setUserAgent(String ua) {
            super.setUserAgent(ua);
            SharedPreferences.Editor editor = mPref.edit();
            editor.putString("userAgent", ua);
            editor.commit();
        }
    }

    /**
     * Backs the cached config with the default preferences. It reads no user agent and does not
     * override setUserAgent(), so a user agent set here lives only in memory.
     */
    public static class AuthConfigFallback extends AuthConfig {
        final SharedPreferences mPref;

        public AuthConfigFallback(SharedPreferences pref) {
            this.mPref = pref;
            this.userName = pref.getString("login_name", "");
            this.cookie = pref.getString("login_cookie", null);
            this.signature = pref.getString("signature", null);
            this.webLogin = pref.getBoolean("web_login", false);
        }

        @Override
        public synchronized AuthConfig clear() {
            // Goes through the overridden setters so the stored keys are overwritten; putString
            // with null removes a key, so the cookie and signature read back as their null
            // defaults. super.clear() then also nulls the user agent field.
            setAccount("", null, false);
            setSignature(null);
            return super.clear();
        }

        @Override
        public synchronized void setAccount(String user, String cookie, boolean weblogin) {
            super.setAccount(user, cookie, weblogin);
            SharedPreferences.Editor editor = mPref.edit();
            editor.putString("login_name", user);
            editor.putString("login_cookie", cookie);
            editor.putBoolean("web_login", weblogin);
            editor.commit();
        }

        @Override
        public synchronized void setSignature(String signature) {
            super.setSignature(signature);
            SharedPreferences.Editor editor = mPref.edit();
            editor.putString("signature", signature);
            editor.commit();
        }
    }
}
