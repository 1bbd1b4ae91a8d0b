/*
 * Builds an ACTION_SENDTO intent addressed with a mailto URI, with subject and body as extras, so
 * only apps that handle mailto offer to send it.
 */
package com.brarilin.gbookmark.platform;

import android.content.Intent;
import android.net.Uri;

public class MailToIntent {

    private final String addr;
    private final String subject;
    private final String text;

    public MailToIntent(final String addr, final String subject, final String text) {
        this.addr = addr;
        this.subject = subject;
        this.text = text;
    }

    public Intent toIntent() {
        // The address is concatenated into the URI without encoding.
        return new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + addr))
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, text);
    }

}
