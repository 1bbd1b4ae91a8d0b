/*
 * Exercises the web sign-in screen under Robolectric. A full sign-in through StandinHost must
 * finish the activity with RESULT_OK, store the account in AuthConfig and leave a job with id 2
 * pending. A sign-in whose sessions the server expires must keep the screen open, show the
 * login-failed toast and schedule nothing. Both tests read the results back through
 * AuthConfigManager.load and the JobScheduler service, not through the activity.
 */
package com.brarilin.gbookmark.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Context;
import android.webkit.WebView;

import com.brarilin.gbookmark.R;
import com.brarilin.gbookmark.StandinHost;
import com.brarilin.gbookmark.config.AuthConfig;
import com.brarilin.gbookmark.config.AuthConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebLoginActivityTest {

    @Test
    public void signInStoresAccountSignatureAndStartsSync() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WebLoginActivity activity = StandinHost.signIn(StandinHost.newAccount());

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        AuthConfig config = AuthConfigManager.load(context);
        assertTrue(config.hasAccount());
        // The stored cookie must contain a JSON entry named session; the cookie text is the
        // assertion message, so a failure prints it.
        assertTrue(config.getCookie(), config.getCookie().contains("\"name\":\"session\""));
        WebView webView = activity.findViewById(R.id.web_form);
        // The saved user agent must equal the string the sign-in WebView itself reports.
        assertEquals(webView.getSettings().getUserAgentString(), config.getUserAgent());
        assertNotNull(config.getSignature());
        assertNotNull(context.getSystemService(JobScheduler.class).getPendingJob(2));
        assertEquals(context.getString(R.string.status_login_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedSignInShowsLoginFailed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WebLoginActivity activity = Robolectric.buildActivity(WebLoginActivity.class).setup().get();
        StandinHost.browse(activity.findViewById(R.id.web_form), StandinHost.newAccount(), StandinHost.PASSWORD);
        // Sessions are expired after the credentials are entered, and the test then polls until
        // the failure toast appears.
        StandinHost.server().expireSessions();

        String failed = context.getString(R.string.error_login_failed);
        StandinHost.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        // A refused login leaves the screen open and no job with id 2 scheduled.
        assertFalse(activity.isFinishing());
        assertNull(context.getSystemService(JobScheduler.class).getPendingJob(2));
    }
}
