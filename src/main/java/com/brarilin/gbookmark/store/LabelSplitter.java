/*
 * Splits a label name into TokenRecords, each holding a token and the separator run that came
 * before it, using a regex built from a set of separator characters. Without a pattern, the whole
 * name becomes one token with an empty prefix. FolderDao joins prefix and token as the key it
 * looks up for each level of a folder path.
 */
package com.brarilin.gbookmark.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LabelSplitter {

  private final Pattern mPatternPrefix;

  LabelSplitter(Pattern patternPrefix) {
    mPatternPrefix = patternPrefix;
  }

  public boolean hasPattern() {
    return mPatternPrefix != null;
  }

  public List<TokenRecord> split(String name) {
    if (!hasPattern()) {
      // With no pattern, "a/b" yields the single record ("", "a/b").
      return Collections.singletonList(new TokenRecord("", name));
    }

    TokenIterator iterator = new TokenIterator(name, mPatternPrefix);
    ArrayList<TokenRecord> items = new ArrayList<TokenRecord>();
    while (iterator.next()) {
      items.add(iterator.get());
    }

    return items;
  }

  public static class TokenIterator {
    final String src;
    final Matcher matcher;
    String lastSeparator = "";
    int lastSeparatorEnd = 0;
    TokenRecord record = null;
    boolean hasNext = true;

    public TokenIterator(String src, Pattern p) {
      this.src = src;
      matcher = p.matcher(src);
    }

    public TokenRecord get() {
      return record;
    }

    /**
     * Each call returns the text before the next separator run and remembers that run as the next
     * prefix. With "/" as separator, "a/b" gives ("", "a") then ("/", "b"). "/a" gives ("", "/")
     * then ("/", "a"). "a/" gives ("", "a") then ("/", ""). "" gives ("", "").
     */
    public boolean next() {
      if (!hasNext) {
        return false;
      }
      if (matcher.find()) {
        String token;
        // A separator at the very start becomes a token itself, so a leading "/" is kept as its
        // own level.
        if (matcher.start() == 0) {
          token = matcher.group();
        } else {
          token = src.substring(lastSeparatorEnd, matcher.start());
        }
        record = new TokenRecord(lastSeparator, token);
        lastSeparator = matcher.group();
        lastSeparatorEnd = matcher.end();

        // stop if we hit a leading separator and nothing
        // else follows
        if (lastSeparatorEnd == src.length() && token.equals(lastSeparator)) {
          hasNext = false;
        }

        return true;
      } else {
        // When no separator remains, the rest of the string becomes the last token, which may be
        // empty.
        String token = src.substring(lastSeparatorEnd, src.length());
        record = new TokenRecord(lastSeparator, token);
        hasNext = false;
        return true;
      }
    }
  }

  public static class TokenRecord {
    public final String prefix;
    public final String token;

    public TokenRecord(String prefix, String token) {
      this.prefix = prefix;
      this.token = token;
    }


    /**
     * This is the same prefix-plus-token string that getFolderStack uses as its lookup key.
     */
    public String getLongName() {
      return prefix + token;
    }

    public String getShortName() {
      return token;
    }
  }

  public static class CharactersSplitter extends LabelSplitter {
    public CharactersSplitter(String c) {
      super(makePattern(c));
    }

    public static Pattern makePattern(String c) {
      // An empty separator set gives no pattern, so hasPattern is false and split returns the
      // whole name.
      if (c.length() == 0) {
        return null;
      } else {
        // The characters are quoted inside one character class, and "+" joins adjacent separators.
        // With "/", a name like "a//b" gives ("", "a") then ("//", "b").
        return Pattern.compile(String.format("([%s]+)", Pattern.quote(c)));
      }
    }
  }
}
