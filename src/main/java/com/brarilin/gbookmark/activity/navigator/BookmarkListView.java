/*
 * Pairs a fast-scrolling ListView with a cursor adapter that binds bookmark_item rows through a
 * BookmarkListItemView holder. The fragment sets the adapter's text sizes and shortcut flag, and
 * these take effect on the next bind of each row.
 */
package com.brarilin.gbookmark.activity.navigator;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.View;
import android.widget.ListView;

import com.brarilin.gbookmark.R;
import com.brarilin.gbookmark.store.IconCache;

public class BookmarkListView {

	private final ListView listView;
	private final BookmarkAdapter adapter;

	public static class BookmarkAdapter extends ResourceCursorAdapter {
		private final IconCache mIconCache;
		private float summarySize = 12;
		private float titleSize = 16;
		private boolean enableShortcut = false;
		private View.OnClickListener mExButtonListener = null;

		public BookmarkAdapter(Context context,
				Cursor cursor,
				IconCache iconCache,
				View.OnClickListener exButtonListener) {
			// The false flag turns off automatic requery; the owning fragment swaps in fresh
			// cursors itself.
			super(context, R.layout.bookmark_item, cursor, false);
			mIconCache = iconCache;
			mExButtonListener = exButtonListener;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The holder and the click listener are created only on a row's first bind; recycled
			// rows reuse them from the tag.
			BookmarkListItemView itemView = (BookmarkListItemView) view.getTag();
			if(itemView == null) {
				itemView =  new BookmarkListItemView(view);
				view.setTag(itemView);
				itemView.mExButton.setOnClickListener(mExButtonListener);
			}
			// Sizes are applied on every bind, so a changed setting reaches recycled rows as well.
			itemView.setTextSize(titleSize, summarySize);


			if (cursor != null) {
				itemView.mTitleView.setText(cursor.getString(1));
				itemView.mLinkView.setText(cursor.getString(2));
				// Column 4 is the key for the icon cache lookup; column 1 fills the title and
				// column 2 the link line.
				itemView.mIconView.setImageDrawable(mIconCache.getFaviconFromCache(cursor.getString(4), true));
				if (enableShortcut) {
					// The row position is stored on the button, so the shared click listener can
					// tell which row was pressed.
					itemView.mExButton.setTag(cursor.getPosition());
				}
			} else {
				itemView.setErrorData();
			}
			// The button is hidden whenever shortcut mode is off, including on error rows.
			itemView.setExtraButtonVisible(enableShortcut);
		}

		public void enableShortcutButton(boolean enable) {
			enableShortcut  = enable;
		};

		public void setTextSize(float titleSize, float summarySize) {
			this.titleSize = titleSize;
			this.summarySize = summarySize;
		};

	}
	public BookmarkListView(ListView _listView, BookmarkAdapter _adapter) {
		listView = _listView;
		adapter = _adapter;
		listView.setFastScrollEnabled(true);
	}
	public BookmarkAdapter getAdapter() {
		return adapter;
	}
	public ListView getListView() {
		return listView;
	}
}
