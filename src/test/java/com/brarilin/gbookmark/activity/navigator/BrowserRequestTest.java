/*
 * Checks how launch URIs become GBookmarkProvider locations. A VIEW intent without data gives no
 * request. LegacyUriParser rewrites the old "special/..." and "/label/..." forms under the
 * provider's content URI and rejects unknown special paths.
 */
package com.brarilin.gbookmark.activity.navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;

import com.brarilin.gbookmark.activity.navigator.model.LegacyUriParser;
import com.brarilin.gbookmark.store.GBookmarkProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrowserRequestTest {

    @Test
    public void launchUrisBecomeProviderLocations() {
        assertNull(BrowserRequest.get(new Intent(Intent.ACTION_VIEW)));
        String provider = GBookmarkProvider.CONTENT_URI.toString();
        // The old "unlabeled" name maps to the shorter "unlabel" segment.
        assertEquals(provider + "bookmarks/unlabel", LegacyUriParser.parse(Uri.parse("special/unlabeled")).toString());
        assertEquals(provider + "bookmarks/all", LegacyUriParser.parse(Uri.parse("special/all")).toString());
        assertEquals(provider + "fs/", LegacyUriParser.parse(Uri.parse("/")).toString());
        // The "label" segment is dropped and the label name is kept under "fs/".
        assertEquals(provider + "fs/home", LegacyUriParser.parse(Uri.parse("/label/home")).toString());
        // a link without authority or path is opened, not navigated to
        assertEquals(-1, GBookmarkProvider.uriMatcher.match(Uri.parse("javascript:void(0)")));
        // Only IllegalArgumentException counts as a rejection; a normal return fails through the
        // AssertionError, and any other exception escapes and fails the test.
        try {
            LegacyUriParser.parse(Uri.parse("special/none"));
            throw new AssertionError("unknown legacy path accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
