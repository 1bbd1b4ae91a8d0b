/*
 * Immutable label record holding a title, a reference count and a modification time, built only
 * through its Builder. The Builder can start empty or copy an existing Label, so a caller can
 * change some fields and keep the rest.
 */
package com.brarilin.gbookmark.store;

public class Label {

  public final String title;
  
  public final int count;
  
  public final long modifiedTime;


  
  private Label(Builder b) {
    this.title = b.title;
    this.count = b.count;
    this.modifiedTime = b.modifiedTime;
  }
  

  public static class Builder {
    String title;
    int count;
    long modifiedTime;
    
    public Builder() {
    }
    
    /**
     * All three fields are copied, so chained setters change only the fields they name.
     */
    public Builder(Label l) {
      this.title = l.title;
      this.count = l.count;
      this.modifiedTime = l.modifiedTime;    
    }
    
    public Label build()
    {
      return new Label(this);
    }
    
    public Builder setCount(int count) {
      this.count = count;
      return this;
    }

    public Builder setModifiedTime(long modifiedTime) {
      this.modifiedTime = modifiedTime;
      return this;
    }

    public Builder setTitle(String title) {
      this.title = title;
      return this;
    }
  }
}
