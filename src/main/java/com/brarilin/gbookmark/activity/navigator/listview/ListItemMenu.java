/*
 * Dialog listing the actions valid for one entry. The entry and a MenuContext are kept in fragment
 * arguments, and the context decides which MenuItems are shown once the activity exists. A tap
 * sends the chosen constant's name and the entry back to the target fragment's onActivityResult
 * with RESULT_OK, then dismisses. Fragment's own startActivity, getFragmentManager and getActivity
 * satisfy the Host interface.
 */
package com.brarilin.gbookmark.activity.navigator.listview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brarilin.gbookmark.R;

import java.util.Arrays;
import java.util.Collections;

public class ListItemMenu extends DialogFragment implements ListItemAction.Host {

	/**
	 * Runs after onCreateDialog, so menuAdapter already exists here; the switch refills it
	 * according to the context.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		MenuContext menuContext = getMenuContext();
		switch (menuContext) {
			case bookmark:
				// For example, a bookmark context yields seven rows, from view through
				// install_shortcut_with.
				menuAdapter.replaceAll(Arrays.asList(
						MenuItem.view,
						MenuItem.view_with,
						MenuItem.share,
						MenuItem.edit,
						MenuItem.delete,
						MenuItem.install_shortcut,
						MenuItem.install_shortcut_with));
				break;
			case bookmark_shortcut:
				menuAdapter.replaceAll(Arrays.asList(
						MenuItem.view,
						MenuItem.view_with,
						MenuItem.share,
						MenuItem.edit,
						MenuItem.delete,
						MenuItem.create_shortcut,
						MenuItem.create_shortcut_with));
				break;
			case folder:
				// Folders get a single row.
				menuAdapter.replaceAll(Collections.singletonList(MenuItem.install_shortcut));
				break;
			case bookmark_shortcut_button:
				menuAdapter.replaceAll(Arrays.asList(
						MenuItem.create_shortcut,
						MenuItem.create_shortcut_with));
				break;
			case folder_shortcut:
				menuAdapter.replaceAll(Collections.singletonList(MenuItem.create_shortcut));
				break;
		}
		menuAdapter.notifyDataSetChanged();
	}

	/**
	 * Rebuilt from the arguments on each call rather than cached.
	 */
	private ListItem getTargetItem() {
		return new ListItem(getArguments().getBundle("targetItem"));
	}

	/**
	 * valueOf throws on a name that is not a constant, so arguments are expected to come from
	 * newInstance.
	 */
	private MenuContext getMenuContext() {
		return MenuContext.valueOf(getArguments().getString("menuContext"));
	}

	/**
	 * Created in onCreateDialog and filled in onActivityCreated.
	 */
	private MenuItemAdapter menuAdapter;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context context = getActivity();
		AlertDialog dialog = new AlertDialog.Builder(context)
				.create();
		// The dialog's context is used so rows follow the dialog's theme.
		menuAdapter = new MenuItemAdapter(dialog.getContext());
		ListView listView = new ListView(dialog.getContext());
		listView.setAdapter(menuAdapter);
		listView.setOnItemClickListener((parent, view, position, id) -> invokeAction(menuAdapter.getItem(position)));
		dialog.setView(listView);
		return dialog;
	}

	/**
	 * Calls the target fragment directly instead of going through an activity result; with no
	 * target it only dismisses. The entry is sent back so the receiver needs no stored state
	 * between showing the menu and getting the choice.
	 */
	private void invokeAction(MenuItem menuItem) {
		int requestCode = getTargetRequestCode();
		Fragment targetFragment = getTargetFragment();
		if (targetFragment != null) {
			targetFragment.onActivityResult(
					requestCode,
					Activity.RESULT_OK,
					new Intent()
							.putExtra("action", menuItem != null ? menuItem.name() : null)
							.putExtra("targetItem", getTargetItem().toBundle())
			);
		}
		dismiss();
	}

	/**
	 * All inputs go into arguments; e.g. a folder entry with MenuContext.folder produces a one-row
	 * menu.
	 */
	public static ListItemMenu newInstance(ListItem targetItem, MenuContext menuContext) {
		Bundle bundle = new Bundle();
		bundle.putBundle("targetItem", targetItem.toBundle());
		bundle.putString("menuContext", menuContext.name());
		ListItemMenu menu = new ListItemMenu();
		menu.setArguments(bundle);
		return menu;
	}

	public enum MenuContext {
		bookmark, bookmark_shortcut, bookmark_shortcut_button, folder, folder_shortcut
	}

	/**
	 * Constant names are passed as strings and parsed back with valueOf, so renaming a constant
	 * affects both sender and receiver.
	 */
	public enum MenuItem {
		view,
		view_with,
		share,
		edit,
		delete,
		create_shortcut,
		create_shortcut_with,
		install_shortcut,
		install_shortcut_with;

		/**
		 * Every shortcut entry shares one blank app icon, and view and view_with share the system
		 * view icon.
		 */
		public int getIconResource() {
			switch (this) {
				case view:
					return android.R.drawable.ic_menu_view;
				case view_with:
					return android.R.drawable.ic_menu_view;
				case share:
					return android.R.drawable.ic_menu_share;
				case edit:
					return android.R.drawable.ic_menu_edit;
				case delete:
					return android.R.drawable.ic_menu_delete;
				case create_shortcut:
				case create_shortcut_with:
				case install_shortcut:
				case install_shortcut_with:
					return R.drawable.ic_menu_blank;
			}
			// Unreachable for the current constants, but Java needs a statement here because it
			// does not treat an enum switch as exhaustive.
			throw new RuntimeException("unknown action" + this);
		}

		/**
		 * Create and install variants share labels, so rows read the same whether the shortcut is
		 * returned or installed.
		 */
		public int getLabelResource() {
			switch (this) {
				case view:
					return R.string.menu_item_open;
				case view_with:
					return R.string.menu_item_open_with;
				case share:
					return R.string.menu_item_share;
				case edit:
					return R.string.menu_item_edit;
				case delete:
					return R.string.menu_item_delete;
				case create_shortcut:
				case install_shortcut:
					return R.string.menu_item_shortcut_create;
				case create_shortcut_with:
				case install_shortcut_with:
					return R.string.menu_item_shortcut_create_with;
			}
			throw new RuntimeException("unknown action" + this);
		}
	}

	/**
	 * Shows each MenuItem with its label and icon resources instead of its toString text.
	 */
	public static class MenuItemAdapter extends ArrayAdapter<MenuItem> {

		MenuItemAdapter(Context context) {
			super(context, R.layout.dialog_smart_list_row, android.R.id.text1);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// super.getView inflates or reuses the row and writes toString into text1; both are
			// overwritten below.
			final View view = super.getView(position, convertView, parent);

			MenuItem menuItem = getItem(position);

			if (menuItem == null)
				return view;

			TextView text1 = view.findViewById(android.R.id.text1);

			text1.setText(menuItem.getLabelResource());

			// The icon goes on the left at its intrinsic size, with nothing on the other sides.
			text1.setCompoundDrawablesWithIntrinsicBounds(menuItem.getIconResource(), 0, 0, 0);

			return view;
		}

		/**
		 * Existing rows are dropped first, so a repeated call does not append duplicates.
		 */
		void replaceAll(Iterable<MenuItem> items) {
			clear();
			for (MenuItem item : items)
				add(item);
		}
	}
}
