package com.brarilin.gbookmark.platform;

import android.content.Intent;
import android.os.Bundle;

/**
 * SharedText is the class to hold values of `Shared Text` Intent.
 * It provides methods to convert Intent extras to SharedText instance
 *
 * @see android.content.Intent#ACTION_SEND
 */
public class SharedText {

    public static final SharedText EMPTY = new SharedText("", "");

    /**
     * Subject of a website
     */
    public final String subject;

    /**
     * URL string
     */
    public final String text;

    public SharedText(final String subject, final String text) {
        this.subject = subject;
        this.text = text;
    }

    /**
     * Missing extras become "", so instances read from a bundle never hold null.
     */
    public static SharedText fromBundle(final Bundle extra) {
        String subject = extra.getString(Intent.EXTRA_SUBJECT);
        String text = extra.getString(Intent.EXTRA_TEXT);

        if (subject == null)
            subject = "";

        if (text == null)
            text = "";

        return new SharedText(subject, text);
    }

    /**
     * Judges text only; a subject without text still counts as empty. It also covers null text
     * passed to the constructor.
     */
    public boolean isEmpty() {
        return text == null || text.length() == 0;
    }

    public Bundle toBundle() {
        final Bundle args = new Bundle();
        args.putString(Intent.EXTRA_SUBJECT, subject);
        args.putString(Intent.EXTRA_TEXT, text);

        return args;
    }

    /**
     * Constructs Intent instance from value of this context
     *
     * @return Intent instance
     */
    public Intent toIntent() {
        // Uses the same keys fromBundle reads, so the extras of this intent read back to the same
        // subject and text.
        return new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtras(toBundle());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{ subject: " + subject + ", text: " + text + " }";
    }
}
