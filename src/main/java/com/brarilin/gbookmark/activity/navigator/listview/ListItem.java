/*
 * Immutable entry holding a URI, title, favicon string and folder flag. It converts to and from a
 * Bundle under the same four keys, so it can travel in fragment arguments and result intents.
 */
package com.brarilin.gbookmark.activity.navigator.listview;

import android.os.Bundle;

public class ListItem {
	public final String uri;
	public final String subject;
	public final String favicon;
	public final boolean isFolder;

	/**
	 * A Bundle missing any key still builds an item: absent strings become null and isFolder
	 * becomes false.
	 */
	public ListItem(Bundle arguments) {
		uri = arguments.getString("uri");
		subject = arguments.getString("subject");
		favicon = arguments.getString("favicon");
		isFolder = arguments.getBoolean("isFolder");
	}

	public ListItem(String uri, String subject, String favicon, boolean isFolder) {
		this.uri = uri;
		this.subject = subject;
		this.favicon = favicon;
		this.isFolder = isFolder;
	}

	public Bundle toBundle() {
		Bundle bundle = new Bundle();
		bundle.putString("uri", uri);
		bundle.putString("subject", subject);
		bundle.putString("favicon", favicon);
		bundle.putBoolean("isFolder", isFolder);
		return bundle;
	}
}
