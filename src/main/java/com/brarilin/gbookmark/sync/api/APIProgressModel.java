/*
 * Observable record of an API request's outcome, kept from one run to the next. Each outcome
 * method sets the state and marks the model changed but does not notify; the runner calls
 * notifyObservers. Auth failures in a row escalate: the first gives retry_autologin, the second
 * retry_userlogin, and the third and later error_auth. A success or any other error resets the
 * count to zero.
 */
package com.brarilin.gbookmark.sync.api;

import com.brarilin.gbookmark.network.AuthException;
import com.brarilin.gbookmark.store.Bookmark;

import java.io.IOException;
import java.util.Observable;

public class APIProgressModel extends Observable {

	private int mLoginFailureCount = 0;
	private Exception mException;
	private Bookmark mTarget;
	private State mState = State.ready;

	private void resetCount() {
		mLoginFailureCount = 0;
	}

	private void update(State state) {
		mState = state;
		setChanged();
	}

	private void update(State state, Exception ex) {
		mException = ex;
		update(state);
	}

	public Exception getException() {
		return mException;
	}

	public State getState() {
		return mState;
	}

	public Bookmark getTarget() {
		return mTarget;
	}

	public void onAuthError(AuthException ex) {
		++mLoginFailureCount;

		switch (mLoginFailureCount) {
		case 1:
			update(State.retry_autologin, ex);
			break;
		case 2:
			update(State.retry_userlogin, ex);
			break;
		default:
			update(State.error_auth, ex);
		}
	}

	public void onNetworkError(IOException ex) {
		resetCount();
		update(State.error_network, ex);
	}

	public void onStart() {
		// Unlike the outcome methods, this sets the state without marking the model changed.
		mState = State.running;
	}

	public void onSuccess() {
		resetCount();
		update(State.success);
	}

	public void onUnknownError(Exception ex) {
		resetCount();
		update(State.error_unknown, ex);
	}

	public static enum State {
		ready,
		running,
		success,
		retry_autologin,
		retry_userlogin,
		error_auth,
		error_network,
		error_unknown
	}

	public void setAutoLogin(boolean autoLogin) {
	}

	public void setTarget(Bookmark item) {
		mTarget = item;
	}
}
