/*
 * Bottom control panel with search, sort and options buttons. onCreateView inflates the layout and
 * caches the buttons. onActivityCreated attaches one shared click listener and labels the sort
 * button with the saved default sort mode. Search and sort choices go to the hosting activity,
 * which is cast to IControllPanelHost. The nested SortFragment dialog lists the sort modes,
 * reports the chosen one to the host and relabels this panel through its target fragment.
 */
package com.brarilin.gbookmark.activity.navigator;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.brarilin.gbookmark.App;
import com.brarilin.gbookmark.R;

public class ControllPanelFragment extends Fragment
{
	/**
	 * Dispatches on the clicked view's id; clicks from any other id do nothing.
	 */
	private final View.OnClickListener main_dock_listener = view -> {
		switch (view.getId())
		{
			case R.id.btn_search:
				// The cast throws ClassCastException if the activity does not implement
				// IControllPanelHost.
				IControllPanelHost host = ControllPanelFragment.this.getControllPanelHost();
				host.onStartSearch();
				break;
			case R.id.btn_menu:
				SortFragment dialog = new SortFragment();
				// The target fragment is how the dialog reaches updateSortModeLabel on this panel
				// after a choice.
				dialog.setTargetFragment(ControllPanelFragment.this, 0);
				dialog.show(getActivity().getSupportFragmentManager(), "sortSelect");
				break;
			case R.id.btn_option:
				ControllPanelFragment.this.getActivity().openOptionsMenu();
				break;
		}
	};
	private String[] sortModeLabels;
	private Button menu_btn_;
	private Button search_btn_;
	private ImageView option_btn_;

	private IControllPanelHost getControllPanelHost() {
		return (IControllPanelHost) getActivity();
	}

	private void updateSortModeLabel(int sortMode) {
		// sortMode is used directly as an array index, so it must lie between 0 and the number of
		// sort items minus one.
		menu_btn_.setText(this.sortModeLabels[sortMode]);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		this.search_btn_.setOnClickListener(this.main_dock_listener);
		this.menu_btn_.setOnClickListener(this.main_dock_listener);
		this.option_btn_.setOnClickListener(this.main_dock_listener);

		// Labels must be loaded before updateSortModeLabel runs, or the array is still null.
		int sortMode = App.getInstance(this.getActivity()).getPrefs().getDefaultSortMode();
		sortModeLabels = SortFragment.getSortItems(this.getActivity());
		updateSortModeLabel(sortMode);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View root = inflater.inflate(R.layout.main_controll_panel, container, false);
		this.search_btn_ = root.findViewById(R.id.btn_search);
		this.menu_btn_ = root.findViewById(R.id.btn_menu);
		this.option_btn_ = root.findViewById(R.id.btn_option);
		return root;
	}

	@Override public void onResume() {
		super.onResume();
	}

	public static class SortFragment extends DialogFragment
	{
		/**
		 * Static cache: the first caller's context loads the array, and later calls return that
		 * same array whatever context they pass.
		 */
		private static String[] sortItems = null;

		public static String[] getSortItems(Context context) {
			if (sortItems == null) sortItems = context.getResources().getStringArray(R.array.sort_mode);
			return sortItems;
		}

		public Dialog onCreateDialog(Bundle savedInstanceState) {
			String[] sortItems = getSortItems(this.getActivity());

			AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
			// selected_id is the zero-based position in sortItems, which is the same index
			// updateSortModeLabel expects.
			builder.setItems(sortItems, (di, selected_id) -> {
				((IControllPanelHost) SortFragment.this.getActivity()).onSortModeSelected(selected_id);
				((ControllPanelFragment) SortFragment.this.getTargetFragment()).updateSortModeLabel(selected_id);
			});
			return builder.create();
		}
	}

	public interface IControllPanelHost
	{
		void onStartSearch();
		void onSortModeSelected(int sortMode);
	}
}
