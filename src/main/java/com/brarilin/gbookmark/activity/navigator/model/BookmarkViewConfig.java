/*
 * Holds the settings the bookmark navigator view uses to build and show its lists. loadConfig
 * fills the text sizes, the unlabeled-folder name, the separator settings and the search flags
 * from Prefs. loadQuery in BookmarkViewUtils reads orderBy, unlabledName and searchOption from it,
 * and writes the search flag and the label and bookmark counts back into it.
 */
package com.brarilin.gbookmark.activity.navigator.model;

import android.content.Context;

import com.brarilin.gbookmark.App;
import com.brarilin.gbookmark.config.Prefs;

public class BookmarkViewConfig {
    
    public float titleSize;
    
    public float summrySize;

    public String unlabledName;

    /**
     * Appended as is after "order by" in each query built by BookmarkViewUtils; loadConfig does
     * not set it.
     */
    public String orderBy;
    
    public final SearchOption searchOption = new SearchOption();
    
    public String separatePattern;
    
    public boolean separatorShown;
    
    public boolean shortcutMode = false;

    /**
     * Overwritten by every loadQuery call, so it is true only while a suggest URI is shown.
     */
    public boolean searchEnable = false;
    
    public int currentLabelNum;

    public int currentBookmarkNum;
    
    private void setTextSize(float titleTextSize, float summaryTextSize) {
        this.titleSize = titleTextSize;
        this.summrySize = summaryTextSize;
    }
    
    /**
     * Leaves orderBy, shortcutMode and the count fields unchanged.
     */
    public void loadConfig(Context context) {
        Prefs prefs = App.getInstance(context).getPrefs();
        setTextSize(prefs.getTitleTextSize(), prefs.getSummaryTextSize());
        
        unlabledName = prefs.getDefaultLabel();
        separatePattern = prefs.getSeparatePattern();
        separatorShown = prefs.getSeparatorShown();
        
        searchOption.loadPreference(prefs);
    }
}
