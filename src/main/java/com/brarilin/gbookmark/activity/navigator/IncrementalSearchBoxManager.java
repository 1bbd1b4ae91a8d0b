/*
 * Turns an EditText, its container view and a search button into one search box, sending every
 * event to the hook onTextChanged(TextView, String, boolean). Typing reports isSubmit false; a
 * button click or an editor action reports true. The base hook is empty, so subclasses supply the
 * behaviour. attach must run first, since it sets the view references and the input method manager
 * every other method uses. Views are held through weak references, so get() can return null once
 * they are collected.
 */
package com.brarilin.gbookmark.activity.navigator;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.ref.WeakReference;

class IncrementalSearchBoxManager implements TextWatcher, View.OnFocusChangeListener {
	/**
	 * A button click submits whatever text is currently in the field.
	 */
	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			onTextChanged(IncrementalSearchBoxManager.this.mTextView.get(),
					IncrementalSearchBoxManager.this.mTextView.get().getText().toString(), true);
		}
	};
	private WeakReference<View> mTargetView;
	private WeakReference<EditText> mTextView;
	private InputMethodManager mImeManager;

	public void attach(View root, EditText textView, View searchButton) {
		this.mImeManager = (InputMethodManager) root.getContext().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		this.mTargetView = new WeakReference<>(root);
		this.mTextView = new WeakReference<>(textView);
		searchButton.setOnClickListener(this.mOnClickListener);
		// Makes the keyboard's action key a search key.
		textView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		textView.setOnFocusChangeListener(this);
		textView.addTextChangedListener(this);
		// Any of the listed actions counts as a submit. Returning false leaves the editor's
		// default handling of the action in place.
		textView.setOnEditorActionListener((v, actionId, event) -> {
            switch (actionId) {
                case EditorInfo.IME_ACTION_UNSPECIFIED:
                case EditorInfo.IME_ACTION_GO:
                case EditorInfo.IME_ACTION_SEARCH:
                case EditorInfo.IME_ACTION_NEXT:
                case EditorInfo.IME_ACTION_DONE:
                    onTextChanged(v, v.getText().toString(), true);
                    break;
            }
            return false;
        });
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Runs after every edit and reports the whole current text, not the changed range, as not
		// submitted.
		onTextChanged(this.mTextView.get(), s.toString(), false);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Losing focus hides the keyboard; gaining focus does not show it.
		if (!hasFocus)
			this.setImeEnable(false);
	}

	/**
	 * Empty package-private hook that subclasses override to react to text and submits.
	 */
	void onTextChanged(TextView v, String text, boolean isSubmit) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	public void setImeEnable(boolean visible) {
		if (visible)
			this.mImeManager.showSoftInput(this.mTextView.get(), 0);
		else
			this.mImeManager.hideSoftInputFromWindow(this.mTextView.get().getWindowToken(), 0);
	}

	public void setVisible(boolean visible) {
		View root = this.mTargetView.get();
		EditText editText = this.mTextView.get();

		if (visible) {
			root.setVisibility(View.VISIBLE);
			// Selecting all before focusing means new typing replaces the previous query; the hook
			// then re-runs with the existing text.
			editText.selectAll();
			editText.requestFocus();
			this.onTextChanged(editText, editText.getText().toString(), false);
		} else {
			// INVISIBLE keeps the box's layout space while hidden.
			root.setVisibility(View.INVISIBLE);
		}

		this.setImeEnable(visible);
	}
}
