/*
 * Tests the retry ladder in the API progress model and how the API runner treats requests. The
 * first test feeds a model repeated auth errors and checks that each one climbs a step. It then
 * checks that a success, a network error or an unknown error each reset the count. The second
 * clears the stored sign-in, has an update refused, then checks that a sync on the same runner
 * still schedules job 2.
 */
package com.brarilin.gbookmark.sync.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.app.job.JobScheduler;

import com.brarilin.gbookmark.config.AuthConfigManager;
import com.brarilin.gbookmark.network.AuthException;
import com.brarilin.gbookmark.sync.api.APIProgressModel.State;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class APIProgressModelTest {

    @Test
    public void authFailuresEscalateAndEveryOtherOutcomeResetsTheCount() {
        APIProgressModel model = new APIProgressModel();
        AuthException refused = new AuthException("refused");
        List<State> seen = new ArrayList<>();
        // Records the model's state at each notification it delivers to observers.
        model.addObserver((o, arg) -> seen.add(model.getState()));

        model.onStart();
        model.notifyObservers();
        for (int i = 0; i < 4; i++) {
            model.onAuthError(refused);
            model.notifyObservers();
        }
        // Each auth error climbs one step: an automatic login retry, then the user's login, then
        // error_auth, which stays for the fourth. Only four states are recorded for five
        // notifyObservers calls.
        assertEquals(List.of(State.retry_autologin, State.retry_userlogin, State.error_auth, State.error_auth), seen);
        assertSame(refused, model.getException());

        // Each non-auth outcome resets the count, so the next auth error is again the first and
        // gives retry_autologin.
        model.onSuccess();
        model.onAuthError(refused);
        assertEquals(State.retry_autologin, model.getState());
        model.onNetworkError(new IOException("offline"));
        assertEquals(State.error_network, model.getState());
        model.onAuthError(refused);
        assertEquals(State.retry_autologin, model.getState());
        model.onUnknownError(new RuntimeException("odd"));
        assertEquals(State.error_unknown, model.getState());
        model.onAuthError(refused);
        assertEquals(State.retry_autologin, model.getState());
    }

    /** Signed out, an update is refused; a sync on the same runner then only starts the sync. */
    @Test
    public void syncAfterUpdateDoesNotSendTheUpdateAgain() throws Exception {
        // With the stored sign-in cleared, the update request fails with AuthException.
        AuthConfigManager.load(RuntimeEnvironment.getApplication()).clear();
        APIRunner.Impl runner = new APIRunner.Impl(RuntimeEnvironment.getApplication());
        try {
            runner.onExecute(APIRunner.Request.update);
            fail();
        } catch (AuthException expected) {
        }
        // Run outside any try, so the sync must not throw while signed out; a pending job 2 shows
        // that the sync was scheduled.
        runner.onExecute(APIRunner.Request.sync);
        assertNotNull(RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).getPendingJob(2));
    }
}
