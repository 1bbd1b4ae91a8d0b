/*
 * Shows a dropdown of label suggestions for the comma-separated text in an EditText. As a
 * TextWatcher, afterTextChanged hands the text to TextReplacer, which finds the last entry after a
 * comma and fills the adapter's list with matching labels from the shared set; the popup is then
 * shown sorted or dismissed. Picking a row swaps that last entry for the label, adds ", " and puts
 * the cursor at the end. setCompleteMode picks prefix (0) or substring (1) matching, and -1 stops
 * all updates.
 */
package com.brarilin.gbookmark.activity.edit;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.brarilin.gbookmark.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AutoCompleteWindow extends TextPopupListWindow implements TextWatcher {
    public static class TextReplacer {
        /**
         * Captures the trailing entry after the last comma: it starts with a char that is neither
         * comma nor space and needs at least one more char, so a single typed letter gives no
         * match. For "news, te" group 1 is "te".
         */
        static final Pattern REGEXP_CSV_LINE_TAIL = Pattern.compile("([^,\\s][^,\\r\\n]+)\\z");
        public int mCompleteMode;
        /**
         * Matcher from the last receiveInputText call; the other two methods read its match, so
         * they need a prior call that returned true.
         */
        Matcher mCSV;
        boolean mIsMatch;
        /**
         * Text before the match is copied, then the label, quoted so $ and \ stay literal. The
         * tail is empty because the match ends at \z. "news, te" with "tech" gives "news, tech, ".
         */
        String createCompleteResult(String sel) {
            StringBuffer str = new StringBuffer();
            mCSV.appendReplacement(str, Matcher.quoteReplacement(sel));
            mCSV.appendTail(str);
            return str.append(", ").toString();
        }
        void createSuggestion(ArrayList<String> suggestions, Set<String> data) {
            // Matching ignores case on both sides, and empty labels are skipped.
            final String in = mCSV.group(1).toLowerCase();
            for (String src : data) {
                if (src.length() > 0) {
                    if (mCompleteMode == 0 && src.toLowerCase().startsWith(in)
                            || mCompleteMode == 1 && src.toLowerCase().contains(in)) {
                        suggestions.add(src);
                    }
                }
            }
        }
        boolean receiveInputText(CharSequence src) {
            mCSV = REGEXP_CSV_LINE_TAIL.matcher(src);
            mIsMatch = mCSV.find();
            return mIsMatch;
        }
    }

    /**
     * The caller's set is kept, not copied, so later changes to it show up in the next
     * suggestions.
     */
    private HashSet<String> mLabelSet = new HashSet<>();
    private final EditText mEditText;
    private final ArrayAdapter<String> mAdapter;
    /**
     * Backing list of mAdapter; it is cleared and refilled in place so notifyDataSetChanged sees
     * the new items.
     */
    private final ArrayList<String> mCompleteList = new ArrayList<>();
    private final AutoCompleteWindow.TextReplacer mAutoCompleteReplacer = new AutoCompleteWindow.TextReplacer();

    public AutoCompleteWindow(Context context, View anchor, EditText editText, HashSet<String> labelSet) {
        super(context,anchor);
        mEditText = editText;
        mLabelSet = labelSet;
        mAdapter = new ArrayAdapter<>(context, R.layout.auto_complete_row, mCompleteList);
        final ListView list = new ListView(context);
        mPopup.setContentView(list);
        list.setBackgroundColor(Color.WHITE);
        list.setScrollingCacheEnabled(false);
        list.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        list.setAdapter(mAdapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            final String item = mAdapter.getItem(position);
            final String result = mAutoCompleteReplacer.createCompleteResult(item);
            mEditText.setText(result);
            mEditText.setSelection(result.length());
            AutoCompleteWindow.this.dismiss();
            // Focus returns to the editor, since touching the popup made it focusable.
            mEditText.requestFocus();
        });
    }

    @Override
    public void afterTextChanged(Editable s) {
        // With mode -1 both the list and the popup are left as they were.
        if (mAutoCompleteReplacer.mCompleteMode == -1) return;
        final ArrayList<String> suggestions = mCompleteList;
        suggestions.clear();
        if (mAutoCompleteReplacer.receiveInputText(s)) mAutoCompleteReplacer.createSuggestion(suggestions, mLabelSet);
        // Reached when the text has no trailing entry or no label matches.
        if (suggestions.size() == 0) dismiss();
        else {
            Collections.sort(suggestions);
            mAdapter.notifyDataSetChanged();
            try {
                show();
            } catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    public void setCompleteMode(int mode) {
        mAutoCompleteReplacer.mCompleteMode = mode;
    }
}
