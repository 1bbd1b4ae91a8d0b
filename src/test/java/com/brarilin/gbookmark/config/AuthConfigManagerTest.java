/*
 * Checks that AuthConfigManager.load imports an account from the separate "auth" preferences file
 * into the default preferences. The import happens only when the auth file has a cookie and the
 * default preferences hold no account, and it does not come back after a logout. sConfig is the
 * cached config: it is set to null before each load to force a fresh read, as a new process would,
 * and again at the end so no cached account reaches other tests.
 */
package com.brarilin.gbookmark.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthConfigManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void accountInAuthFileIsImportedIntoDefaultPreferences() {
        // The auth file uses its own key names, which the checks below find under different names
        // in the default preferences.
        context.getSharedPreferences("auth", Context.MODE_PRIVATE).edit()
                .putString("user", "alice@example.com").putString("cookie", "SID=1")
                .putString("signature", "sig1").putBoolean("weblogin", true)
                .putString("userAgent", "UA").commit();
        AuthConfigManager.sConfig = null;

        AuthConfig config = AuthConfigManager.load(context);
        assertTrue(config.hasAccount());
        assertEquals("alice@example.com", config.getUserName());
        assertEquals("sig1", config.getSignature());
        // userAgent is written to the auth file but not carried over.
        assertNull(config.getUserAgent());
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
        // The values land under new keys: user becomes login_name, cookie becomes login_cookie,
        // and weblogin becomes web_login.
        assertEquals("alice@example.com", shared.getString("login_name", null));
        assertEquals("SID=1", shared.getString("login_cookie", null));
        assertTrue(shared.getBoolean("web_login", false));

        // An account already in the default preferences wins over the auth file.
        shared.edit().putString("login_name", "bob@example.com").commit();
        AuthConfigManager.sConfig = null;
        assertEquals("bob@example.com", AuthConfigManager.load(context).getUserName());

        // Without a cookie there is no account to import.
        shared.edit().clear().commit();
        // With both stores emptied of an account except the auth file's user name, the missing
        // cookie is enough to block the import.
        context.getSharedPreferences("auth", Context.MODE_PRIVATE).edit().remove("cookie").commit();
        AuthConfigManager.sConfig = null;
        assertFalse(AuthConfigManager.load(context).hasAccount());
        AuthConfigManager.sConfig = null;
    }

    @Test
    public void importedAccountStaysLoggedOutAfterRestart() {
        context.getSharedPreferences("auth", Context.MODE_PRIVATE).edit()
                .putString("user", "alice@example.com").putString("cookie", "SID=1").commit();
        AuthConfigManager.sConfig = null;
        // Clearing an imported account must also stop the auth file from being imported again, as
        // the fresh load below checks.
        AuthConfigManager.load(context).clear(); // log out
        AuthConfigManager.sConfig = null; // a new process
        assertFalse(AuthConfigManager.load(context).hasAccount());
        AuthConfigManager.sConfig = null;
    }
}
