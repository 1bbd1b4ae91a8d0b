/*
 * Flags for what a bookmark search covers: whether labels and bookmarks are searched, and which
 * fields of a bookmark are matched.
 */
package com.brarilin.gbookmark.activity.navigator.model;

import com.brarilin.gbookmark.config.Prefs;

public class SearchOption {

    public boolean searchLabel = true;

    public boolean searchBookmark = true;

    public boolean fromTitle = true;
    
    public boolean fromUrl = true;
    
    public boolean fromLabel = true;
    
    public boolean fromNote = true;
    
    public void loadPreference(Prefs prefs) {
        int flags = prefs.getBookmarkSearchOption();
        searchLabel    = prefs.getEnableSearchLabel();
        searchBookmark = prefs.getEnableSearchBookmark();
        // Unpacks bits from one int, e.g. flags 0x0A sets fromTitle and fromLabel and clears
        // fromUrl and fromNote.
        fromTitle      = (flags & 0x08) != 0;
        fromUrl        = (flags & 0x04) != 0;  
        fromLabel      = (flags & 0x02) != 0;  
        fromNote       = (flags & 0x01) != 0; 
        
    }

    /**
     * Saves the six booleans separately; packing them back into flags is left to Prefs.
     */
    public void savePreference(Prefs prefs) {
        prefs.saveSearchOption(searchLabel, searchBookmark, fromTitle, fromUrl, fromLabel, fromNote);
    }
}
