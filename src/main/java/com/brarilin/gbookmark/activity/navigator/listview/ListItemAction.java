/*
 * Carries out one action on a list entry: delete, edit, share, view, or build a shortcut. Every
 * call works through a Host, which supplies the activity, fragment manager and startActivity.
 * ListItemActionHandler and ListItemMenu both implement Host. Where a ComponentName parameter is
 * null, no component is set on the intent or passed to Shortcut.
 */
package com.brarilin.gbookmark.activity.navigator.listview;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.brarilin.gbookmark.App;
import com.brarilin.gbookmark.R;
import com.brarilin.gbookmark.activity.BookmarkEditActivity;
import com.brarilin.gbookmark.activity.edit.BookmarkUpdateProgressDialog;
import com.brarilin.gbookmark.activity.navigator.shortcut.Shortcut;

class ListItemAction {
	/**
	 * Lets a fragment lend its own context, so actions start activities and show dialogs on its
	 * behalf.
	 */
	public interface Host {
		void startActivity(Intent intent);

		FragmentManager getFragmentManager();

		FragmentActivity getActivity();
	}

	private final Host host;

	ListItemAction(Host host) {
		this.host = host;
	}

	void deleteBookmark(ListItem value) {
		BookmarkUpdateProgressDialog.showForDelete(host.getFragmentManager(), value.uri);
	}

	void editBookmark(ListItem value) {
		Intent intent = new Intent(host.getActivity(), BookmarkEditActivity.class)
				.setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, value.uri)
				.putExtra(Intent.EXTRA_SUBJECT, value.subject);
		host.startActivity(intent);
	}

	void installShortcut(ListItem value, ComponentName shortcutComponent) {
		new Shortcut(value.uri, value.subject, value.favicon, shortcutComponent).install(host.getActivity());
	}

	/**
	 * Returns the shortcut as the activity's result, then finishes the activity so the caller
	 * receives it.
	 */
	void setShortcutResult(ListItem value, ComponentName shortcutComponent) {
		new Shortcut(value.uri, value.subject, value.favicon, shortcutComponent).setResult(host.getActivity());
		host.getActivity().finish();
	}

	void shareBookmark(ListItem value) {
		// Spaces become plus signs before sharing, e.g. "a b c" becomes "a+b+c"; other characters
		// stay as they are.
		String uri = value.uri
				.replaceAll(" ", "+");
		Intent intent = new Intent(Intent.ACTION_SEND)
				.setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, uri)
				.putExtra(Intent.EXTRA_SUBJECT, value.subject);
		host.startActivity(Intent.createChooser(intent, "Share"));
	}

	void viewBookmark(ListItem value, ComponentName browserComponent) {
		// A null browserComponent leaves the intent implicit, so the system chooses the handler.
		// NEW_TASK launches it in its own task.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(value.uri))
				.setComponent(browserComponent)
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			host.startActivity(intent);
			// Finishing only after a successful start keeps the screen open when no activity can
			// handle the URI.
			if (App.getInstance(host.getActivity()).getPrefs().getFinishOnBrowse())
				host.getActivity().finish();
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(host.getActivity(),
					R.string.error_url_not_send,
					Toast.LENGTH_LONG).show();
		}
	}
}
