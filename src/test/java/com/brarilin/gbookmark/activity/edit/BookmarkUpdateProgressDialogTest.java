/*
 * Shares a URL into BookmarkEditActivity and saves it while the StandinHost server refuses the
 * session, to check the retry chain. The first test expires the server sessions, lets two refused
 * attempts lead to WebLoginActivity, completes that sign-in by hand, and returns its result so the
 * save is resent. The second test clears the stored account, cancels the first sign-in request,
 * then returns RESULT_OK on a later request without signing in, which leads to the third refusal.
 * Both tests use saveUntilUserLogin to reach the sign-in request.
 */
package com.brarilin.gbookmark.activity.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.brarilin.gbookmark.R;
import com.brarilin.gbookmark.StandinHost;
import com.brarilin.gbookmark.activity.BookmarkEditActivity;
import com.brarilin.gbookmark.activity.WebLoginActivity;
import com.brarilin.gbookmark.config.AuthConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A refused save is retried with auto-login, then after the user's sign-in; the third refusal ends it. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkUpdateProgressDialogTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The intent is an ACTION_SEND of plain text, as a browser share would send it; setup() runs
     * the activity through create, start and resume.
     */
    private static ActivityController<BookmarkEditActivity> share(String url) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url);
        return Robolectric.buildActivity(BookmarkEditActivity.class, intent).setup();
    }

    /** Saves and waits for the two refused attempts to end in the sign-in screen. */
    private static ShadowActivity.IntentForResult saveUntilUserLogin(BookmarkEditActivity edit) {
        edit.findViewById(R.id.save).performClick();
        // The save runs off the main thread, so the test polls for a started-for-result activity;
        // peek leaves it queued so the next line can take it.
        StandinHost.waitFor(() -> shadowOf(edit).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult login = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(WebLoginActivity.class.getName(), login.intent.getComponent().getClassName());
        return login;
    }

    @Test
    public void refusedSaveRetriesAutoLoginThenUserLoginAndResends() throws Exception {
        String account = StandinHost.newAccount();
        StandinHost.signIn(account);
        StandinHost.server().expireSessions();
        BookmarkEditActivity edit = share("https://new.example/").get();
        // The toast count is taken before saving, so the later check counts only toasts from this
        // save.
        int toasts = ShadowToast.shownToastCount();

        ShadowActivity.IntentForResult login = saveUntilUserLogin(edit);
        // By the time sign-in is requested, the two refused attempts have added exactly two
        // toasts, and the latest one is the login-failed message.
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.error_login_failed), ShadowToast.getTextOfLatestToast());
        // The sign-in screen is built from the same intent the edit screen launched, so it gets
        // the same extras.
        WebLoginActivity signIn = Robolectric.buildActivity(WebLoginActivity.class, login.intent).setup().get();
        StandinHost.browse(signIn.findViewById(R.id.web_form), account, StandinHost.PASSWORD);
        StandinHost.waitFor(signIn::isFinishing);
        // Robolectric does not pass results between activities by itself, so the finished
        // sign-in's result code and intent are handed back to the edit screen by hand.
        shadowOf(edit).receiveResult(login.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        // The edit screen finishes only after the resent save has succeeded.
        StandinHost.waitFor(edit::isFinishing);

        assertEquals("https://new.example/", StandinHost.server().bookmarks(account).get(0).url());
        assertEquals(app.getString(R.string.status_update_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelledLoginClosesDialogAndThirdRefusalShowsLoginFailed() {
        // With no stored account, auto-login cannot succeed, so the refusals lead to the sign-in
        // request without any expired session.
        AuthConfigManager.load(app).clear();
        ActivityController<BookmarkEditActivity> controller = share("https://new.example/");
        BookmarkEditActivity edit = controller.get();

        ShadowActivity.IntentForResult login = saveUntilUserLogin(edit);
        shadowOf(edit).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        // Pausing and resuming checks that the cancelled progress dialog does not come back when
        // the screen is shown again.
        controller.pause().resume();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A second save goes through the same two refusals before asking for sign-in again.
        login = saveUntilUserLogin(edit);
        int toasts = ShadowToast.shownToastCount();
        // RESULT_OK with no data and still no account makes the resend the third refusal. It must
        // add exactly one toast, ask for no further sign-in, and leave the edit screen open.
        shadowOf(edit).receiveResult(login.intent, Activity.RESULT_OK, null);
        StandinHost.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.error_login_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(edit).peekNextStartedActivityForResult());
        assertFalse(edit.isFinishing());
    }
}
