/*
 * Pairs an APIRunner request with the step to take after it. Both go into a Bundle as their enum
 * names under the keys "request" and "post_action". from throws if a stored name matches no
 * constant, or NullPointerException if a key is missing.
 */
package com.brarilin.gbookmark.sync.api;

import android.os.Bundle;

public class APIRequest {

	public final APIRunner.Request request;
	public final PostAction postAction;

	public APIRequest(APIRunner.Request request, PostAction postAction) {
		this.request = request;
		this.postAction = postAction;
	}

	public static APIRequest from(Bundle bundle) {
		APIRunner.Request request = APIRunner.Request.valueOf( bundle.getString("request") );
		PostAction     action = PostAction.valueOf( bundle.getString("post_action") );

		return new APIRequest(request, action);
	}

	public Bundle createArgs() {
		Bundle args = new Bundle();
		args.putString("request", request.name());
		args.putString("post_action", postAction.name());
		return args;
	}

	public static enum PostAction {
		none,
		finish,
	}
}
