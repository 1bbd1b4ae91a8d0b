/*
 * Search panel fragment that hosts an IncSearchBoxManager. When created, it attaches the manager
 * to the panel views, shows the box, hides the header's path and count views and clears the
 * header's bottom padding; onDestroyView restores them. Every text change calls the host's
 * execSearch. A submit also hides the box and pops the back stack. onResume reports the panel's
 * measured height to the host as the list's top, and onPause sends -2. The activity must implement
 * ISearchHost.
 */
package com.brarilin.gbookmark.activity.navigator;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarilin.gbookmark.R;

public class IncrementalSearchFragment extends Fragment {
	private final IncSearchBoxManager mIncSearchBoxManager = new IncSearchBoxManager();
	private LinearLayout root;

	private ISearchHost getSearchHost() {
		return (ISearchHost) this.getActivity();
	}

	public void activateSearch() {
		this.mIncSearchBoxManager.setVisible(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.mIncSearchBoxManager.attach(this.root, this.root.findViewById(R.id.search_edit), this.root.findViewById(R.id.inc_search_btn));
		this.mIncSearchBoxManager.setVisible(true);
		// These views belong to the activity's header, so they are found through the activity, not
		// this panel.
		this.getActivity().findViewById(R.id.path_view).setVisibility(View.INVISIBLE);
		this.getActivity().findViewById(R.id.current).setVisibility(View.INVISIBLE);
		View view = this.getActivity().findViewById(R.id.header_root);
		view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		this.root = (LinearLayout) inflater.inflate(R.layout.inc_search_panel, container, false);
		return root;
	}

	@Override
	public void onDestroyView() {
		View view = this.getActivity().findViewById(R.id.header_root);
		// Bottom padding is restored from the top padding, so a top of 8 gives a bottom of 8,
		// whatever the bottom was before.
		int paddingBottom = view.getPaddingTop();
		view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), paddingBottom);
		this.getActivity().findViewById(R.id.path_view).setVisibility(View.VISIBLE);
		this.getActivity().findViewById(R.id.current).setVisibility(View.VISIBLE);
		super.onDestroyView();
	}

	public void onMissingFocus() {
		this.mIncSearchBoxManager.setImeEnable(false);
	}

	@Override
	public void onPause() {
		super.onPause();
		this.getSearchHost().setListViewTop(-2);
	}

	@Override public void onResume() {
		super.onResume();
		// Posting with a zero delay defers the call until after the current message, by which time
		// layout has measured root. getMeasuredHeight returns pixels.
		new Handler().postDelayed(() ->
				IncrementalSearchFragment.this.getSearchHost().setListViewTop(
						IncrementalSearchFragment.this.root.getMeasuredHeight()
				), 0);
	}

	class IncSearchBoxManager extends IncrementalSearchBoxManager {
		@Override
		protected void onTextChanged(TextView view, String text, boolean isSubmit) {
			super.onTextChanged(view, text, isSubmit);
			// The search still runs after the pop, with the submitted text.
			if (isSubmit) {
				IncrementalSearchFragment.this.mIncSearchBoxManager.setVisible(false);
				IncrementalSearchFragment.this.getActivity().getSupportFragmentManager().popBackStack();
			}
			IncrementalSearchFragment.this.getSearchHost().execSearch(text);
		}
	}

	public interface ISearchHost {
		void execSearch(String keyword);

		void setListViewTop(int topDp);
	}
}
