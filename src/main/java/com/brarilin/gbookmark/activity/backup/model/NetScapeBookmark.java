/*
 * Turns the text of a Netscape-style bookmark export into a flat list of Record objects by
 * scanning it with one regular expression. Each H3 match becomes a label record and each A match
 * becomes a bookmark record. A DD match right after one of them supplies that record's note. parse
 * keeps the latest record pending, so a following DD can still change it before it is added to the
 * list.
 */
package com.brarilin.gbookmark.activity.backup.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetScapeBookmark {
	/**
	 * Group 1 is the tag name, group 2 the attribute text up to the closing '>', and group 3 the
	 * text after it up to the next '<' or line break. Group 3 must be non-empty, so a tag with no
	 * text on the same line never matches.
	 */
	public static final Pattern START_TAG = Pattern.compile("<((?:H3)|(?:A)|(?:DD))\\S*([^>]*)>([^<\r\n]+)");

	private final static Map<String, String> HTML_REFERENCES = new HashMap<String, String>();
	static {
		HTML_REFERENCES.put("&quot;", "\"");
		HTML_REFERENCES.put("&amp;", "&");
		HTML_REFERENCES.put("&lt;", "<");
		HTML_REFERENCES.put("&gt;", ">");
		HTML_REFERENCES.put("&nbsp;", " ");
	}

	/**
	 * Only the five entities in HTML_REFERENCES are replaced, in a single pass, so "a &amp;lt; b"
	 * becomes "a &lt; b" and is not decoded again. Any other entity is left as it is.
	 */
	private static String decodeHTMLText(String html) {
		Matcher m = Pattern.compile("(&quot;|&amp;|&lt;|&gt;|&nbsp;)").matcher(html);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, HTML_REFERENCES.get(m.group()));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	public static class Record {
		// must be "label" or "bookmark"
		public String type;
		public String timestamp;
		// anchor of bookmark / folder of label
		public String name;
		// url of bookmark. empty if label
		public String url;
		// note from the following DD entry, empty if none
		public String note;

		@Override
		public String toString() {
			return type + "{name: " + name + ",timestamp: " + timestamp + ",url: " + url + ",note: " + note + "}";
		}
	}

	public static Record newRecord(Matcher m, boolean isBookmark) {
		Record r = new Record();
		r.type = isBookmark ? "bookmark" : "label";
		r.name = NetScapeBookmark.decodeHTMLText(m.group(3));
		r.timestamp = m.group(2).replaceAll(".*ADD_DATE=\"(\\d+)\".*", "$1");
		r.url = isBookmark ? m.group(2).replaceAll(".*HREF=\"([^\"]+)\".*", "$1") : "";
		r.note = "";
		return r;
	}

	/**
	 * For the tag sequence H3, A, DD, A the result is label, bookmark (with the DD text as its
	 * note), bookmark. Each record is added only when the next match arrives or the loop ends.
	 */
	public static List<Record> parse(String content) {
		List<Record> records = new ArrayList<Record>();
		Matcher m = NetScapeBookmark.START_TAG.matcher(content);
		Record prev_r = null;

		while (m.find()) {
			String tag = m.group(1);
			// A DD only annotates the pending record; a DD with nothing pending, such as a second
			// DD in a row, is dropped.
			if ("DD".equals(tag) && prev_r != null) {
				prev_r.note = decodeHTMLText(m.group(3));
			}

			if (prev_r != null) {
				records.add(prev_r);
			}

			// Clearing the pending record here keeps a DD from attaching to a record that has
			// already been added.
			prev_r = null;

			if ("H3".equals(tag)) {
				prev_r = newRecord(m, false);
			}

			if ("A".equals(tag)) {
				prev_r = newRecord(m, true);
			}
		}

		// add last record
		if (prev_r != null) {
			records.add(prev_r);
		}

		return records;
	}
}
