/*
 * Finds a page's icon address in two ways. getRelLink scans HTML text for link tags whose rel is
 * "icon" or "shortcut icon" and returns the first such tag's href. getStandardFaviconPath derives
 * the conventional /favicon.ico address at the root of a URL's host.
 */
package com.brarilin.gbookmark.network.web;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebIcon {

    private final static Pattern REL_LINK_PATTERN = Pattern.compile("<link([^>]+)>");
    /**
     * Only double-quoted attributes match; whitespace just inside the opening quote is skipped.
     */
    private final static Pattern REL_ATTR_PATTERN = Pattern.compile("(\\w+)=\"\\s*([^\"]+)\"");


    public static String getRelLink(final String text) {
        final Matcher reLinkMatcher = REL_LINK_PATTERN.matcher(text);
        while (reLinkMatcher.find()) {
            final String attribute = reLinkMatcher.group(1);
            final Matcher reAttrLinkMatcher = REL_ATTR_PATTERN.matcher(attribute);
            // Reset for each tag, so a qualifying tag without href returns "" rather than an
            // earlier tag's value.
            String rel = "";
            String href = "";

            while (reAttrLinkMatcher.find()) {
                final String key = reAttrLinkMatcher.group(1);
                if (key.equals("rel"))
                    rel = reAttrLinkMatcher.group(2);

                if (key.matches("href"))
                    href = reAttrLinkMatcher.group(2);
            }

            // matches needs the whole value, so "apple-touch-icon" or "icon shortcut" are skipped;
            // the href is returned as written, possibly relative.
            if (!rel.matches("(shortcut icon)|(icon)"))
                continue;

            return href;
        }

        return null;
    }

    public static String getStandardFaviconPath(final String url) {
        int point = url.indexOf('/', url.indexOf("//") + 3);

        if (point == -1)
            point = url.length();

        StringBuilder favicon = new StringBuilder(url.substring(0, point));

        favicon.append("/favicon.ico");

        return favicon.toString();
    }
}
