/*
 * Holds the child views of one bookmark row, found once, so the adapter can keep this object in
 * the row's tag and reuse it on later binds.
 */
package com.brarilin.gbookmark.activity.navigator;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarilin.gbookmark.R;

public class BookmarkListItemView {
	public final TextView mTitleView;
	public final TextView mLinkView;
	public final ImageView mIconView;
	public final View mExButton;
	public final TextView mExButtonInner;
	public BookmarkListItemView(View v) {
		mIconView =  v.findViewById(R.id.icon);
		mTitleView =  v.findViewById(R.id.title);
		mLinkView =  v.findViewById(R.id.link);
		mExButton = v.findViewById(R.id.ex_button);
		// The inner label is looked up inside the extra button, not in the whole row.
		mExButtonInner = mExButton.findViewById(R.id.ex_button_inner);
	}
	/**
	 * Used when there is no cursor: it empties both texts and shows the error icon.
	 */
	public void setErrorData() {
		mTitleView.setText("");
		mLinkView.setText("");
		mIconView.setImageResource(R.drawable.ic_error_item);
	};
	public void setExtraButtonVisible(boolean visible) {
		mExButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	public void setTextSize(float titleSize, float summarySize) {
		mTitleView.setTextSize(titleSize);
		// Lets the title wrap over several lines.
		mTitleView.setSingleLine(false);
		mLinkView.setTextSize(summarySize);
		mExButtonInner.setTextSize(summarySize);
	}
}
