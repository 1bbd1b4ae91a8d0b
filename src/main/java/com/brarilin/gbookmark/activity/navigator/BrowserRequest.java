/*
 * Turns a launch Intent into a request: a VIEW intent with data gives normal mode, and
 * CREATE_SHORTCUT gives shortcut mode, where the URI may be null. Any other Intent gives null.
 */
package com.brarilin.gbookmark.activity.navigator;

import android.content.Intent;

public class BrowserRequest {
	public final LaunchMode launchMode;
	public final String uri;
	public BrowserRequest(LaunchMode _launchMode, String _uri) {
		launchMode = _launchMode;
		uri = _uri;
	}
	public static BrowserRequest get(Intent intent) {
		String action = intent.getAction();
		String data = intent.getDataString();
		if (Intent.ACTION_VIEW.equals(action) && data != null) {
			return new BrowserRequest(LaunchMode.normal, data);
		} else if (Intent.ACTION_CREATE_SHORTCUT.equals(action)){
			return new BrowserRequest(LaunchMode.create_shortcut, data);
		}
		return null;
	}
}
