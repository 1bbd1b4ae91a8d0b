/*
 * Shows the bookmark rows of the current location, which is the top of a ContentNavigator stack of
 * URI strings. The fragment observes both the navigator and the database. Each navigator
 * notification reaches update(), which keeps a parallel stack of scroll positions the same size,
 * loads a cursor for the location inside a transaction and reports the path to the host activity.
 * A click on a row either opens a bookmark through ListItemActionHandler or pushes a provider URI.
 * A search pushes or replaces a suggest URI. The navigation stack, the position stack and the
 * current scroll position are saved in and restored from the instance bundle.
 */
package com.brarilin.gbookmark.activity.navigator;

import android.app.Activity;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ListFragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brarilin.gbookmark.App;
import com.brarilin.gbookmark.ErrorReporter;
import com.brarilin.gbookmark.R;
import com.brarilin.gbookmark.activity.navigator.listview.ListItem;
import com.brarilin.gbookmark.activity.navigator.listview.ListItemActionHandler;
import com.brarilin.gbookmark.activity.navigator.model.BookmarkViewConfig;
import com.brarilin.gbookmark.activity.navigator.model.BookmarkViewUtils;
import com.brarilin.gbookmark.activity.navigator.model.ContentNavigator;
import com.brarilin.gbookmark.activity.navigator.model.LegacyUriParser;
import com.brarilin.gbookmark.activity.navigator.model.ListViewStateStack;
import com.brarilin.gbookmark.activity.navigator.model.UriHeaderController;
import com.brarilin.gbookmark.config.Prefs;
import com.brarilin.gbookmark.migrate.DataRecoveryManager;
import com.brarilin.gbookmark.platform.ListViewSelectionFromTop;
import com.brarilin.gbookmark.store.GBookmarkProvider;
import com.brarilin.gbookmark.store.IconCache;
import com.brarilin.gbookmark.store.LabelSplitter;
import com.brarilin.gbookmark.store.database.DB;
import com.brarilin.gbookmark.store.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class BookmarkListViewFragment extends ListFragment implements Observer {
	/**
	 * Set in onAttach and cleared in onDetach, together with this fragment's observer
	 * registration.
	 */
	private DB mDB;
	/**
	 * The cursor currently shown; it is closed before each new load.
	 */
	private Cursor mViewCursor = null;
	private BookmarkListView bookmarkListView;
	private final BookmarkViewConfig viewConfig = new BookmarkViewConfig();
	private final ContentNavigator<String> uriNavigator = new ContentNavigator<String>();
	/**
	 * Holds one saved scroll position per navigation entry, so that going back can restore where
	 * the user was.
	 */
	private final ListViewStateStack positoinStack = new ListViewStateStack();
	private ListItemActionHandler mActionHandler;

	/**
	 * The hosting activity must implement this; the cast in getBookmarkViewHost fails otherwise.
	 */
	public interface IBookmarkViewHost {
		public void onPathChanged(Uri uri, int bookmarkNum, int labelNum);
	}

	private IBookmarkViewHost getBookmarkViewHost() {
		return (IBookmarkViewHost) getActivity();
	}

	/**
	 * Moves the adapter's cursor to the row and reads the link, title and theme from columns 3, 1
	 * and 4. A row counts as a folder when its theme is "folder" or "s_folder"; for example
	 * "s_folder" gives isFolder true.
	 */
	private ListItem getListItem(int position) {
		final Cursor cursor = bookmarkListView.getAdapter().getCursor();
		cursor.moveToPosition(position);
		final String link = cursor.getString(3);
		final String title = cursor.getString(1);
		final String theme  = cursor.getString(4);
		final boolean isFolder = "folder".equals(theme) || "s_folder".equals(theme);
		return new ListItem(link, title, theme, isFolder);
	}

	/**
	 * Closes the previous cursor, then runs the query in a transaction and shows the result.
	 * Finally it tells the host the path together with the bookmark and label counts held in
	 * viewConfig.
	 */
	private void loadData(String uriString, BookmarkListView.BookmarkAdapter adapter) {
		if (mViewCursor != null) {
			mViewCursor.close();
			mViewCursor = null;
		}
		final Uri uri = Uri.parse(uriString);
		Cursor newCursor = null;
		try {
			newCursor = mDB.transaction((DatabaseHelper db) -> {
				BookmarkViewUtils.Args args = new BookmarkViewUtils.Args(
								App.getInstance(getActivity()),
				        db.getReadableDatabase(), uri,
				        uriNavigator.getNavigationCount(),viewConfig);
				Cursor cursor = BookmarkViewUtils.loadQuery(args);
				/**
				 * touch the cursor so that the query runs inside the transaction.
				 */
				cursor.getCount();
				return cursor;
			});
			mViewCursor = newCursor;
			if (mViewCursor != null) {
				ErrorReporter.debug_log(this, "swap cursor");
				// The cursor that swapCursor returns was already closed above, so it is not closed
				// again.
				adapter.swapCursor(mViewCursor);
				adapter.notifyDataSetChanged();
			}
			getBookmarkViewHost().onPathChanged(uri, viewConfig.currentBookmarkNum, viewConfig.currentLabelNum);
		} catch (SQLiteDatabaseCorruptException e) {
			// A corrupt database is deleted and the recovery dialog is shown, as
			// ActivityCoreFragment does.
			mDB.deleteDBFile();
			DataRecoveryManager.showRecoveryDialog(getActivity());
		} catch (Exception e) {
			e.printStackTrace();
			// If the query returned a cursor before the failure, that cursor is closed here.
			if (newCursor != null) newCursor.close();
		}
	}
	
	/**
	 * Restores the navigation stack first, then the position stack, and last the scroll offset of
	 * the visible list. The keys match those written in onSaveInstanceState.
	 */
	private void restoreState(Bundle savedInstanceState) {
		uriNavigator.setNavigationStack(savedInstanceState.getStringArrayList("listview.location"), true);
		positoinStack.onRestoreInstanceState(savedInstanceState);
		Parcelable p = savedInstanceState.getParcelable("listview.posision.current");
		ListViewSelectionFromTop selection = ListViewSelectionFromTop.fromParcelable(p);
		selection.apply(bookmarkListView.getListView());
	}

	/**
	 * A null URI is ignored; otherwise the URI is pushed onto the navigation stack.
	 */
	private void setData(Uri uri) {
		if (uri == null) return;
		uriNavigator.navigateFront(uri.toString());
	}
	
	/**
	 * Builds the whole navigation stack for the controller's path from the readable database
	 * inside a transaction, then replaces the current stack with it.
	 */
	private void setData(UriHeaderController controller) {
		
		List<String> list = App.getInstance(getActivity()).getDB().transaction((DatabaseHelper db) -> {
			return controller.createListViewStack(db.getReadableDatabase());
		});
		uriNavigator.setNavigationStack(list, true);
	}
	

	/**
	 * Forces the navigator to notify even without a change, so update() reloads the current
	 * location.
	 */
	public void notifyDataSetChanged() {
		uriNavigator.forceNotifyObservers();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		uriNavigator.addObserver(this);
		// The default location is the provider's content URI followed by "fs".
		uriNavigator.setDefaultLocation(GBookmarkProvider.CONTENT_URI.toString() + "fs");
		final IconCache iconCache = App.getInstance(getActivity()).getIconCache();
		// The adapter starts without a cursor; the first load swaps one in.
		final BookmarkListView.BookmarkAdapter adapter = new BookmarkListView.BookmarkAdapter(getActivity(), null, iconCache, mExButtonListener);
		bookmarkListView = new BookmarkListView(getListView(), adapter);
		bookmarkListView.getListView().setOnItemLongClickListener(mLongClock);
		setListAdapter(bookmarkListView.getAdapter());
		setHasOptionsMenu(true);
		// An existing action handler found by tag is reused, so only one is ever added under that
		// tag.
		mActionHandler = (ListItemActionHandler) getFragmentManager().findFragmentByTag(ListItemActionHandler.TAG);
		if(mActionHandler == null) {
			mActionHandler = new ListItemActionHandler();
			getFragmentManager().beginTransaction().add(mActionHandler, ListItemActionHandler.TAG).commit();
		}
		Prefs prefs = App.getInstance(getActivity()).getPrefs();
		// The preference indexes this array: 0 gives "name" and 1 gives "mtime desc".
		String orderBy[] = {"name", "mtime desc"};
		String orderByQuery = orderBy[prefs.getDefaultSortMode()];
		sort(orderByQuery);
		// State is restored after the list and adapter exist, because restoreState applies a
		// scroll offset to the list.
		if (savedInstanceState != null) {
			ErrorReporter.debug_log(this, "restore state");
			restoreState(savedInstanceState);
		}
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mDB = App.getInstance(getActivity()).getDB();
		mDB.addObserver(this);
	}

	/**
	 * Returns true when the back press was consumed by leaving search mode and moving back one
	 * location. It returns false when the stack is empty, so the host handles the press.
	 */
	public boolean onBackKeyPressed() {
		if (!uriNavigator.isEmpty()) {
			viewConfig.searchEnable = false;
			uriNavigator.navigateBack();
			uriNavigator.notifyObservers();
			return true;
		}
		return false;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.main_menu, menu);
		if ("release".equals("debug")) {
			menu.findItem(R.id.menu_debug).setVisible(true);
		}
	}

	@Override
	public void onDestroyView() {
		// Detaches the cursor from the adapter before the view goes away and closes it.
		Cursor cursor = bookmarkListView.getAdapter().swapCursor(null);
		if (cursor != null) {
			cursor.close();
			getActivity().stopManagingCursor(cursor);
		}
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mDB.deleteObserver(this);
		mDB = null;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		if (mViewCursor == null) return;
		if (!mViewCursor.moveToPosition(position)) return;
		final String uriString = mViewCursor.getString(3);
		final Uri uri = Uri.parse(uriString);
		final UriMatcher matcher = GBookmarkProvider.uriMatcher;
		// A link the provider's matcher does not know is treated as a bookmark and opened; a
		// matched URI is navigated into.
		if (matcher.match(uri) == UriMatcher.NO_MATCH) {
			mActionHandler.viewBookmark(getListItem(position));
		} else {
			// When a search result is clicked, the search is left and both stacks are cleared. The
			// full stack down to the clicked path is then rebuilt with the configured separator.
			if (viewConfig.searchEnable) {
				getActivity().onBackPressed();
				viewConfig.searchEnable = false;
				uriNavigator.resetNavigation();
				positoinStack.clear();
				UriHeaderController controller = new UriHeaderController(
						Uri.parse(uriString),
				    new LabelSplitter.CharactersSplitter(viewConfig.separatePattern));
				List<String> list = mDB.transaction((DatabaseHelper db) -> {
					return controller.createListViewStack(db.getReadableDatabase());
				});
				uriNavigator.setNavigationStack(list, true);
			} else {
				uriNavigator.navigateFront(uriString);
			}
			uriNavigator.notifyObservers();
		}
	}

	/**
	 * In shortcut mode the long press opens the shortcut-result menu instead of the normal one. It
	 * returns true to consume the press.
	 */
	private final AdapterView.OnItemLongClickListener mLongClock
			= (parent, v, position, id) -> {
		ListItem listItem = getListItem(position);
		if (viewConfig.shortcutMode) {
			mActionHandler.showContextMenuForShortcutResult(listItem);
		} else {
			mActionHandler.showContextMenu(listItem);
		}
		return true;
	};

	private final View.OnClickListener mExButtonListener
			= (view) -> {
		// The tag is the cursor position that bindView stored, which is only set while shortcut
		// mode shows the button.
		int position = (int)view.getTag();
		ListItem listitem =  getListItem(position);
		mActionHandler.onShortcutResultButtonClicked(listitem);
	};

	@Override
	public void onPause() {
		super.onPause();
		// The icon cache callback is removed while paused.
		App.getInstance(getActivity()).getIconCache().remove_callback();
	}

	@Override
	public void onResume() {
		ErrorReporter.debug_log(this, "onResume");
		super.onResume();
		/**
		 * reload view preferences on every resume.
		 */
		viewConfig.loadConfig(getActivity());
		bookmarkListView.getAdapter().setTextSize(viewConfig.titleSize, viewConfig.summrySize);
		bookmarkListView.getAdapter().enableShortcutButton(viewConfig.shortcutMode);
		ErrorReporter.debug_log(this, "shortcutMode:" + viewConfig.shortcutMode);
		uriNavigator.notifyObservers();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		ErrorReporter.debug_log(this, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
		
		// Each of these keys must match what restoreState reads.
		outState.putStringArrayList("listview.location", uriNavigator.copyNavigationStack(new ArrayList<String>()));
		positoinStack.onSavedInstanceState(outState);
		Parcelable p =  ListViewSelectionFromTop.firstVisibleItem(bookmarkListView.getListView());
		outState.putParcelable("listview.posision.current", p);
	}
	/**
	 * A null request is ignored. The normal mode rebuilds the whole stack from a legacy-parsed
	 * URI. The shortcut mode turns on shortcut mode and pushes the URI only if one was given.
	 */
	public void open(BrowserRequest request) {
		if(request == null) return;
		switch (request.launchMode) {
		case normal: {
			if (request.uri != null) {
				Prefs prefs = App.getInstance(getActivity()).getPrefs();
				setData(new UriHeaderController(
						LegacyUriParser.parse(Uri.parse(request.uri)),
						new LabelSplitter.CharactersSplitter(prefs.getSeparatePattern())));
			}
			break;
		}
		case create_shortcut: {
			viewConfig.shortcutMode = true;
			if (request.uri != null) {
				setData(Uri.parse(request.uri));
			}
			break;
		}
		}
	}

	/**
	 * The first search pushes a suggest URI; while a search is shown, later queries replace the
	 * top entry, so a single back press leaves the search. For example, the query "a b" becomes
	 * "suggest/a%20b".
	 */
	public void setSearch(String query) {
		final String searchQuery = GBookmarkProvider.CONTENT_URI.toString() + "suggest/" + Uri.encode(query);
		if (viewConfig.searchEnable) {
			uriNavigator.navigateReplace(searchQuery);
		} else {
			uriNavigator.navigateFront(searchQuery);
		}
		viewConfig.searchEnable = true;
		uriNavigator.notifyObservers();

	}
	
	public void sort(String query) {
		viewConfig.orderBy = query;
	}
	@Override
	public void update(Observable observable, Object data) {
		// Navigation counts as forward when the stack has grown past the position stack. In that
		// case the current scroll is pushed before the load and the new list starts at the top.
		// For example, going from depth 1 to depth 2 pushes one position, while going back from 2
		// to 1 pops one.
		if(observable == uriNavigator) {
			final int navigationCount =  uriNavigator.getNavigationCount();
			boolean forward = navigationCount > positoinStack.size();
			if (forward) {
				positoinStack.push(bookmarkListView.getListView());
			}
			loadData(uriNavigator.getCurrentLocation(), bookmarkListView.getAdapter());
			if (forward) {
				new ListViewSelectionFromTop(0, 0).apply(bookmarkListView.getListView());
			}
			/** keep the position stack the same size as the navigation stack. */
			while (positoinStack.size() > navigationCount) {
				positoinStack.pop(bookmarkListView.getListView());
			}
			while (positoinStack.size() < navigationCount) {
				positoinStack.push(bookmarkListView.getListView());
			}
		} else if (observable == mDB) {
			notifyDataSetChanged();
		}
	}

}
