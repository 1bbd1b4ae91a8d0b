/*
 * Extracts the text between smh:signature tags in an RSS body with all whitespace removed.
 */
package com.brarilin.gbookmark.network;

import com.brarilin.gbookmark.util.StringUtils;

public class Signature {
  public final String value;
  
  public Signature(String value) {
    this.value = value;
  }

  public static Signature parse(String rss) {
    String sig = "<smh:signature>";
    int sigStart = rss.indexOf(sig);
    // The end tag is searched only after the start tag; if the start is -1 the search offset is
    // meaningless, but the check below rejects it.
    int sigEnd = rss.indexOf("</smh:signature>", sigStart + sig.length());
    if (sigEnd == -1 || sigStart == -1) {
      String msg = (
          "no signature is found from rss response"
          + "\nContent Length: " + rss.length() 
          + "\nbody: " + StringUtils.truncate(rss, 20)
      );
      throw new RuntimeException(msg);
    }
    sig = rss.substring(sigStart + sig.length(), sigEnd);
    // For example, " ab\n c " between the tags becomes "abc".
    sig = sig.replaceAll("\\s+", "");

    return new Signature(sig);
  }

  /**
   * Any RuntimeException, including one from a null body, gives a Signature whose value is null.
   */
  public static Signature parseOr(String rss) {
    try {
      return parse(rss);
    } catch (RuntimeException e) {
      return new Signature(null);
    }
  }

}
