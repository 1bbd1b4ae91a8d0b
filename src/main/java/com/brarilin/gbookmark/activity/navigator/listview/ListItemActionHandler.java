/*
 * Opens ListItemMenu dialogs for an entry with itself as target fragment, then dispatches the
 * chosen MenuItem from onActivityResult to a ListItemAction. Items ending in _with take a second
 * round trip through a SelectActivityDialog. That dialog lists activities matching the shortcut's
 * action intent and returns the picked component together with the saved entry and menu item. The
 * two request codes tell these round trips apart.
 */
package com.brarilin.gbookmark.activity.navigator.listview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.brarilin.gbookmark.activity.navigator.shortcut.Shortcut;

public class ListItemActionHandler extends Fragment implements ListItemAction.Host {
	public static final String TAG = "ListItemActionHandler";
	/**
	 * Request codes passed to setTargetFragment; both dialogs call onActivityResult back with
	 * them.
	 */
	private final int REQUEST_CODE_CONTEXT_MENU = 1;
	private final int REQUEST_CODE_APP_SELECTION = 2;
	private final ListItemAction mAction = new ListItemAction(this);

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUEST_CODE_CONTEXT_MENU:
				if (resultCode == Activity.RESULT_OK) {
					// The menu's result carries the entry bundle under targetItem and the enum
					// constant's name under action.
					ListItem targetItem = new ListItem(data.getBundleExtra("targetItem"));
					ListItemMenu.MenuItem menuItem = ListItemMenu.MenuItem.valueOf(data.getStringExtra("action"));
					switch (menuItem) {
						case view:
							mAction.viewBookmark(targetItem, null);
							break;
						case view_with:
						case create_shortcut_with:
						// These three share one app-selection step. The entry and menu item are
						// stored in option so the second result still knows what to do with the
						// picked component.
						case install_shortcut_with: {
							Shortcut shortcut = Shortcut.create(targetItem.uri, targetItem.subject, targetItem.favicon);
							Intent action = shortcut.createAction(getActivity());
							Bundle option = new Bundle();
							option.putBundle("target", targetItem.toBundle());
							option.putString("menuItem", menuItem.name());
							SelectActivityDialog
									.newInstance(action, option, this, REQUEST_CODE_APP_SELECTION)
									.show(getFragmentManager(), null);
						}
						break;
						case share:
							mAction.shareBookmark(targetItem);
							break;
						case edit:
							mAction.editBookmark(targetItem);
							break;
						case delete:
							mAction.deleteBookmark(targetItem);
							break;
						// Non-_with variants pass a null component instead of asking the user to
						// pick an app.
						case create_shortcut:
							mAction.setShortcutResult(targetItem, null);
							break;
						case install_shortcut:
							mAction.installShortcut(targetItem, null);
							break;
					}
				}
				break;
			// The selection dialog puts the picked activity in the intent's component and echoes
			// option back unchanged.
			case REQUEST_CODE_APP_SELECTION: {
				if (resultCode == Activity.RESULT_OK) {
					Bundle bundle = data.getBundleExtra("option");
					ListItem targetItem = new ListItem(bundle.getBundle("target"));
					ListItemMenu.MenuItem menuItem = ListItemMenu.MenuItem.valueOf(bundle.getString("menuItem"));
					switch (menuItem) {
						case view_with:
							mAction.viewBookmark(targetItem, data.getComponent());
							break;
						case create_shortcut_with:
							mAction.setShortcutResult(targetItem, data.getComponent());
							break;
						case install_shortcut_with:
							mAction.installShortcut(targetItem, data.getComponent());
							break;
						// Only the three _with items open the selector, so any other constant
						// arriving here is ignored.
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Bookmarks get bookmark_shortcut_button, which offers only the two create-shortcut entries;
	 * folders get folder_shortcut either way.
	 */
	public void onShortcutResultButtonClicked(ListItem targetItem) {
		ListItemMenu menu = ListItemMenu.newInstance(targetItem,
				targetItem.isFolder
						? ListItemMenu.MenuContext.folder_shortcut
						: ListItemMenu.MenuContext.bookmark_shortcut_button);
		menu.setTargetFragment(this, REQUEST_CODE_CONTEXT_MENU);
		menu.show(getFragmentManager(), null);
	}

	/**
	 * Folders are offered only install_shortcut, while bookmarks get the full set, including
	 * install variants.
	 */
	public void showContextMenu(ListItem targetItem) {
		ListItemMenu menu = ListItemMenu.newInstance(targetItem,
				targetItem.isFolder
						? ListItemMenu.MenuContext.folder
						: ListItemMenu.MenuContext.bookmark);
		menu.setTargetFragment(this, REQUEST_CODE_CONTEXT_MENU);
		menu.show(getFragmentManager(), null);
	}

	public void showContextMenuForShortcutResult(ListItem targetItem) {
		ListItemMenu menu = ListItemMenu.newInstance(targetItem,
				targetItem.isFolder
						? ListItemMenu.MenuContext.folder_shortcut
						: ListItemMenu.MenuContext.bookmark_shortcut);
		menu.setTargetFragment(this, REQUEST_CODE_CONTEXT_MENU);
		menu.show(getFragmentManager(), null);
	}

	/**
	 * Opens the entry straight away without a menu, passing no component so the intent stays
	 * implicit.
	 */
	public void viewBookmark(ListItem targetItem) {
		mAction.viewBookmark(targetItem, null);
	}
}
