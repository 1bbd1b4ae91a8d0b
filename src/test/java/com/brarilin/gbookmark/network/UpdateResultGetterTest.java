/*
 * Checks that UpdateResultGetter.parse reads a bookmark id from an update's RSS reply; the rss
 * helper wraps items in a channel carrying a namespaced signature.
 */
package com.brarilin.gbookmark.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.brarilin.gbookmark.store.Bookmark;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.SAXException;

@RunWith(RobolectricTestRunner.class)
public class UpdateResultGetterTest {

    private static String rss(String items) {
        return "<rss xmlns:smh=\"urn:x-bookmarks\"><channel><smh:signature>sig</smh:signature>" + items + "</channel></rss>";
    }

    @Test
    public void firstItemGivesIdOnlyWithALink() throws Exception {
        Bookmark bookmark = new Bookmark.Builder().setId("7").setUrl("https://a.example/").setLabel("a , b , ").build();

        // Only the first item is read, so its id 42 wins over 41.
        assertEquals("42", UpdateResultGetter.parse(rss(
                "<item><link>https://a.example/</link><smh:bkmk_id>42</smh:bkmk_id></item>"
                + "<item><link>https://b.example/</link><smh:bkmk_id>41</smh:bkmk_id></item>"), bookmark));
        // An empty link makes parse fall back to the bookmark's own id 7. A feed with no items
        // gives null, and an HTML sign-in page is not well-formed XML, so SAXException escapes.
        assertEquals("7", UpdateResultGetter.parse(rss("<item><link></link><smh:bkmk_id>42</smh:bkmk_id></item>"), bookmark));
        assertNull(UpdateResultGetter.parse(rss(""), bookmark));
        assertThrows(SAXException.class, () -> UpdateResultGetter.parse("<html><body>Sign in", bookmark));
    }
}
