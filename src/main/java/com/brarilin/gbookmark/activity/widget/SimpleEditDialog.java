/*
 * AlertDialog holding one single-line text field. Its content goes to onApply when the button is
 * pressed or the editor reports action IME_NULL, as with the Enter key, and the dialog then
 * dismisses. Subclasses override onApply to use the text.
 */
package com.brarilin.gbookmark.activity.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.brarilin.gbookmark.ErrorReporter;

public class SimpleEditDialog extends AlertDialog
{
    private final EditText mEditText;
    private boolean mWithSoftInput = true;

    public SimpleEditDialog(Context context, boolean withSoftInput, String buttonLabel)
    {
        super(context);
        EditText textEdit = new EditText(context);
        textEdit.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textEdit.setEms(80);
        textEdit.setSingleLine();
        textEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                ErrorReporter.debug_log(this, String.valueOf(actionId));
                if (actionId == EditorInfo.IME_NULL)
                    apply();

                // Returning false leaves the event to default handling as well, even after apply
                // has run.
                return false;
            }
        });

        final SimpleEditDialog dialog = this;
        // mWithSoftInput is read when focus changes, not now, so the value set later in this
        // constructor from withSoftInput is the one used.
        textEdit.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && dialog.mWithSoftInput)
            {
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });

        this.mEditText = textEdit;

        setView(this.mEditText);
        mWithSoftInput = withSoftInput;
        setButton(buttonLabel, (dialogInterface, i) -> dialog.apply());
    }

    /**
     * onApply runs before dismiss, so an override sees the dialog still showing.
     */
    private void apply()
    {
        onApply(mEditText.getText().toString());
        dismiss();
    }

    public void onApply(String input)
    {
    }
}
