package com.brarilin.gbookmark.util;

import android.net.Uri;

public class AndroidMarketUtils {

    /**
     * The store page of the package, e.g. market://details?id=com.example.app
     */
    public static Uri getAppUri(String packageName) {
        return Uri.parse("market://details?id=" + packageName);
    }
}
