/*
 * Lets the user pick a URL out of shared text: each match of a URL pattern in the text becomes a
 * clickable span, and clicking one returns RESULT_OK with a SharedText carrying the original
 * subject and that URL, then closes the screen. The decoration is applied by a custom
 * Spannable.Factory, so it runs whenever the text is set as spannable. The checkbox switches
 * between two patterns and re-renders the text.
 */
package com.brarilin.gbookmark.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brarilin.gbookmark.App;
import com.brarilin.gbookmark.R;
import com.brarilin.gbookmark.platform.SharedText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class URLDetectActivity extends FragmentActivity implements View.OnClickListener {

    private static final Pattern EXCLUDE_SPACE = Pattern.compile("\\S+://[a-zA-Z.]+\\S*");

    private static final Pattern INCLUDE_SPACE = Pattern.compile("\\S+://[a-zA-Z.]+/*.*");

    private SharedText mContents;

    public class CustomURLSpan extends URLSpan {

        public CustomURLSpan(String url) {
            super(url);
        }

        @Override
        public void onClick(View widget) {
            URLDetectActivity.this.onSelectURL(getURL());
        }
    }

    public class TextDecorator {

        boolean mIncludeSpace;

        public Spannable decorate(CharSequence text) {
            // Picks the pattern from the current checkbox state at each call.
            return link(new SpannableString(text + "\n"), mIncludeSpace ? INCLUDE_SPACE : EXCLUDE_SPACE);
        }

        public void setIncludeSpace(boolean includeSpace) {
            mIncludeSpace = includeSpace;
        }
    }

    private TextView mSubjectView;

    private TextView mTextView;

    private CheckBox mIncludeSpaceCheck;

    private TextDecorator mTextDecorator;

    /**
     * Each match gets its own span covering exactly the matched characters, and the span carries
     * the matched text as its URL.
     */
    private SpannableString link(SpannableString spanText, Pattern pattern) {
        Matcher matcher = pattern.matcher(spanText);

        while (matcher.find()) {
            spanText.setSpan(new CustomURLSpan(matcher.group()), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spanText;
    }

    private void onSelectURL(String url) {
        // mContents is set here, because spans exist only after parseContents showed non-empty
        // contents.
        setResult(RESULT_OK, new SharedText(mContents.subject, url).toIntent());
        finish();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(App.getInstance(this).getPrefs().getTheme());

        super.onCreate(savedInstanceState);

        setContentView(R.layout.url_verify);

        mSubjectView = findViewById(R.id.subject);

        mTextView = findViewById(R.id.text);

        mIncludeSpaceCheck = findViewById(R.id.check_space_include);

        mTextDecorator = new TextDecorator();

        mTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // setText with BufferType.SPANNABLE passes the text through this factory, so each
        // parseContents links the text again with the current pattern.
        mTextView.setSpannableFactory(new Spannable.Factory() {
            @Override
            public Spannable newSpannable(CharSequence source) {
                return mTextDecorator.decorate(source);
            }
        });

        // Re-renders with the other pattern; parseContents does nothing when there are no
        // contents.
        mIncludeSpaceCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mTextDecorator.setIncludeSpace(isChecked);
            parseContents();
        });


        // Without extras mContents stays null and both views stay empty.
        if (getIntent().getExtras() != null) {
            mContents = SharedText.fromBundle(getIntent().getExtras());

            parseContents();
        }

    }

    private void parseContents() {
        if (mContents != null && !mContents.isEmpty()) {
            mSubjectView.setText(mContents.subject);
            mTextView.setText(mContents.text, TextView.BufferType.SPANNABLE);
        }
    }
}
