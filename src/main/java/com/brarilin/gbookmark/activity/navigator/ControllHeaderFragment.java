/*
 * Shows the current path, the label and bookmark counts and a background progress bar, and
 * refreshes them whenever the shared ListViewHeader notifies its observers. onCreateView inflates
 * the header layout. When an action bar exists, the layout becomes the action bar's custom view,
 * and an empty LinearLayout is returned as the fragment's own view. Otherwise the layout itself is
 * the fragment's view. onActivityCreated needs mRoot from onCreateView to find the child views,
 * then registers as an observer; onDestroy unregisters.
 */
package com.brarilin.gbookmark.activity.navigator;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brarilin.gbookmark.R;
import com.brarilin.gbookmark.activity.navigator.model.ListViewHeader;
import com.brarilin.gbookmark.platform.ActionBarCompat;

import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class ControllHeaderFragment extends Fragment implements Observer
{
	private ProgressBar mProgressBar;
	private TextView mPathView;
	private TextView mNumView;
	private ListViewHeader mLocationHeader;
	private View mRoot;

	private void setHeaderInfo(String path, int labelNum, int bookmarkNum)
	{
		mPathView.setText(path);
		// Locale.US keeps the digits plain whatever the device locale, so 3 labels and 12
		// bookmarks give "3 labels / 12 bookmarks".
		mNumView.setText(String.format(Locale.US, "%d labels / %d bookmarks", labelNum, bookmarkNum));
	}

	private void setProgressVisible(boolean isVisible)
	{
		// INVISIBLE rather than GONE keeps the bar's space, so the path and count text do not
		// shift when progress toggles.
		mProgressBar.setVisibility((isVisible ? View.VISIBLE : View.INVISIBLE));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Views are looked up in mRoot, not getView(), because in the action bar case the
		// fragment's own view is only an empty placeholder.
		mProgressBar = mRoot.findViewById(R.id.progress);
		mPathView = mRoot.findViewById(R.id.path_view);
		mNumView = mRoot.findViewById(R.id.current);

		mLocationHeader = ListViewHeader.getInstance(getActivity());
		mLocationHeader.addObserver(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		try
		{
			ActionBarCompat.ActionBarHolder holder = ActionBarCompat.ActionBarHolder.create(getActivity());
			if (holder.isPresent())
			{
				// No parent is given because the view goes into the action bar rather than the
				// fragment container.
				mRoot = inflater.inflate(R.layout.main_controll_header, null, false);
				// Adds 16 to the left padding and sets the top, right and bottom padding to 0.
				mRoot.setPadding(mRoot.getPaddingLeft() + 16, 0, 0, 0);
				holder.get().setCustomView(mRoot);
				// displayOptions : 表示するもの (16 = DISPLAY_SHOW_CUSTOM)
				holder.get().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
				// An empty placeholder is returned so the fragment still has a view while the real
				// header lives in the action bar.
				return new LinearLayout(getActivity());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		mRoot = inflater.inflate(R.layout.main_controll_header, container, false);
		return mRoot;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Without this, the shared header would keep calling update on a destroyed fragment.
		mLocationHeader.deleteObserver(this);
	}

	@Override
	public void update(Observable observable, Object data)
	{
		// Only notifications from this header instance are handled, and the data argument is
		// ignored; every field is re-read from the header.
		if (observable == mLocationHeader)
		{
			setHeaderInfo(mLocationHeader.getCurrentPath(), mLocationHeader.getLabelNum(), mLocationHeader.getBookmarkNum());
			setProgressVisible(mLocationHeader.getBackgroundProgress());
		}
	}
}
