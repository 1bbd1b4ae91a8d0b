/*
 * Lists exported activities that resolve an action intent and reports the one picked to a target
 * fragment. newInstance stores the intent and an opaque option bundle in arguments and sets the
 * target. onCreateView builds a ListView, onViewCreated attaches the adapter, and
 * onActivityCreated fills it from the package manager. A tap sends RESULT_OK with an intent whose
 * component is the chosen activity and whose extras echo action and option, then dismisses.
 */
package com.brarilin.gbookmark.activity.navigator.listview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brarilin.gbookmark.R;

import java.util.List;

public class SelectActivityDialog extends DialogFragment {
	private ResolveInfoAdapter mAdapter;

	private Intent getAction() {
		return getArguments().getParcelable("action");
	}

	/**
	 * option is never read here; it is handed back untouched so the caller can recover its own
	 * context.
	 */
	public static SelectActivityDialog newInstance(Intent action, Bundle option, Fragment origin, int requestCode) {
		Bundle args = new Bundle();
		args.putParcelable("action", action);
		args.putBundle("option", option);
		SelectActivityDialog dialog = new SelectActivityDialog();
		dialog.setArguments(args);
		dialog.setTargetFragment(origin, requestCode);
		return dialog;
	}

	private void onSelected(ResolveInfo info) {
		// A null row dismisses without calling the target, so no result is delivered.
		if (info == null) {
			dismiss();
			return;
		}
		ComponentName name = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
		System.out.println("shortcut component: " + name);
		Intent intent = new Intent()
				.setComponent(name)
				.putExtra("action", getAction())
				.putExtra("option", getArguments().getBundle("option"));
		// The result is delivered synchronously through the target's onActivityResult, not through
		// the activity.
		getTargetFragment().onActivityResult(
				getTargetRequestCode(),
				Activity.RESULT_OK,
				intent
		);
		dismiss();
	}

	@SuppressLint("WrongConstant")
	private List<ResolveInfo> queryIntentActivities() {
		// From Android M, MATCH_ALL turns off the default-category filter so more activities can
		// be listed; older versions keep only default matches.
		int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				? PackageManager.MATCH_ALL : PackageManager.MATCH_DEFAULT_ONLY;
		return getActivity()
				.getPackageManager()
				.queryIntentActivities(getAction(), flags);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getDialog().setTitle(R.string.app_select_caption);
		// Unexported activities are skipped because they cannot be launched from outside their own
		// app.
		mAdapter.clear();
		for (ResolveInfo info : queryIntentActivities())
			if (info.activityInfo.exported)
				mAdapter.add(info);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView listView = new ListView(inflater.getContext());
		// The id lets onViewCreated find the list again by android.R.id.list.
		listView.setId(android.R.id.list);
		return listView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The adapter is made here, before onActivityCreated fills it.
		mAdapter = new ResolveInfoAdapter(view.getContext());
		ListView listView = view.findViewById(android.R.id.list);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener((parent, listItemView, position, id) -> onSelected(mAdapter.getItem(position)));
	}

	private static class ResolveInfoAdapter extends ArrayAdapter<ResolveInfo> {
		/**
		 * Pixel sizes are read once from dimension resources; each icon is drawn as an iconSize
		 * square.
		 */
		private final int iconSize;
		private final int iconPadding;

		ResolveInfoAdapter(Context context) {
			super(context, android.R.layout.simple_list_item_1);
			Resources resources = context.getResources();
			iconSize = resources.getDimensionPixelSize(R.dimen.system_icon_size);
			iconPadding = resources.getDimensionPixelSize(R.dimen.text_drawable_padding);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final View view = super.getView(position, convertView, parent);
			TextView text1 = view.findViewById(android.R.id.text1);
			ResolveInfo resolveInfo = getItem(position);

			// A null item gets a fixed icon and the app_select_no_specified text; the rows added
			// above are all resolved activities.
			if (resolveInfo != null) {
				PackageManager packageManager = getContext().getPackageManager();
				Drawable icon = resolveInfo.loadIcon(packageManager);
				// setCompoundDrawables uses the drawable's current bounds, so setBounds must come
				// first or the icon will not be sized.
				icon.setBounds(0, 0, iconSize, iconSize);
				text1.setText(resolveInfo.loadLabel(packageManager));
				text1.setCompoundDrawablePadding(iconPadding);
				text1.setCompoundDrawables(icon, null, null, null);
			} else {
				Drawable icon = getContext().getResources().getDrawable(R.drawable.icon_back);
				icon.setBounds(0, 0, iconSize, iconSize);
				text1.setText(R.string.app_select_no_specified);
				text1.setCompoundDrawablePadding(iconPadding);
				text1.setCompoundDrawables(icon, null, null, null);
			}
			return view;
		}
	}
}
