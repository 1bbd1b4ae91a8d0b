/*
 * Common interface over two ways of creating a shortcut: set an icon from a resource or a bitmap,
 * then either install it or return it as a result intent. Factory picks the implementation by SDK
 * level.
 */
package com.brarilin.gbookmark.activity.navigator.shortcut;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

interface ShortcutBuilder
{
    Intent createShortcutResultIntent();

    void install();

    ShortcutBuilder setIcon(int resId);

    ShortcutBuilder setIcon(Bitmap bitmap);

    class Factory
    {
        static ShortcutBuilder create(Context context, String id, Intent intent, String name)
        {
            // On API 26 and later the id is passed on to the builder; the classic builder takes no
            // id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                return new ShortcutBuilderOreo(context, id, intent, name);
            }
            return new ShortcutBuilderClassic(context, intent, name);
        }
    }
}
