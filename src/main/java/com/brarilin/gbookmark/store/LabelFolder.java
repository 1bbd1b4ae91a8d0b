/*
 * Immutable folder record with a title, count, modified time, url and depth, created through
 * Builder. replaceFolder writes each of these fields into label_folder. The Builder's fields are
 * public, so callers can assign them directly or use the chained setters, and its copy constructor
 * starts from an existing folder.
 */
package com.brarilin.gbookmark.store;

public class LabelFolder {
  public final String title;
  public final int count;
  public final long modifiedTime;
  public final String url;
  public final int depth;


  /**
   * Values are copied at build time, so later Builder changes do not affect a folder that has
   * already been built.
   */
  private LabelFolder(Builder b) {
    this.title = b.title;
    this.count = b.count;
    this.modifiedTime = b.modifiedTime;
    this.url = b.url;
    this.depth = b.depth;
  }

  public static class Builder {
    public String title;
    public int count;
    public long modifiedTime;
    public String url;
    public int depth;

    public Builder() {

    }

    /**
     * All five fields are copied, so a caller can adjust one of them, such as depth, and rebuild.
     */
    public Builder(LabelFolder lf) {
      this.title = lf.title;
      this.count = lf.count;
      this.modifiedTime = lf.modifiedTime;
      this.url = lf.url;
      this.depth = lf.depth;
    }

    public LabelFolder build() {
      return new LabelFolder(this);
    }

    public Builder setCount(int count) {
      this.count = count;
      return this;
    }

    public Builder setDepth(int depth) {
      this.depth = depth;
      return this;
    }

    public Builder setModifiedTime(long mt) {
      this.modifiedTime = mt;
      return this;
    }

    public Builder setTitle(String t) {
      this.title = t;
      return this;
    }

    public Builder setUrl(String u) {
      this.url = u;
      return this;
    }
  }
}
