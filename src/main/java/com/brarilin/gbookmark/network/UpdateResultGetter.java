/*
 * Reads the first item of an RSS body. Returns its smh:bkmk_id when the item has a link, the given
 * bookmark's id otherwise, and null when there are no items.
 */
package com.brarilin.gbookmark.network;

import com.brarilin.gbookmark.store.Bookmark;
import com.brarilin.gbookmark.util.XmlItemList;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class UpdateResultGetter {
  /**
   * A missing tag or empty element makes the chain fail, which is turned into "".
   */
  private static String getSingleElementValue(Element e, String tagName) {
    try {
      return e.getElementsByTagName(tagName).item(0).getFirstChild().getNodeValue();
    } catch (Exception ex) {
      return "";
    }
  }

  public static String parse(String body, Bookmark bookmark) throws IOException, ParserConfigurationException, SAXException {
    XmlItemList rss = new XmlItemList(body);

    XmlItemList items = rss.getElementsByTagName("item");
    if (items.getItemLength() < 1) {
      return null;
    }

    Element item = (Element) items.getItem(0);
    String url = getSingleElementValue(item, "link");
    String id = bookmark.id;

    if (url.length() > 0) {
      // The label is tidied: ",a , b," becomes ",a,b," after the spacing step, then ",a,b", then
      // "a,b".
      Bookmark b = new Bookmark.Builder(
          bookmark
      ).setId(
          getSingleElementValue(item, "smh:bkmk_id")
      ).setUrl(
          url
      ).setLabel(
          bookmark.label.replaceAll("\\s*,\\s*", ",").replaceAll(",$", "").replaceAll("^,", "")
      ).build();

      // This is the smh:bkmk_id text, or "" when the item has none.
      id = b.id;
    }

    return id;
  }
}
