/*
 * Builds a shortcut as a legacy launcher INSTALL_SHORTCUT broadcast, carrying the target intent,
 * name and icon as extras on one intent.
 */
package com.brarilin.gbookmark.activity.navigator.shortcut;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

class ShortcutBuilderClassic implements ShortcutBuilder
{
    private final Context context;
    private final Intent intent;

    ShortcutBuilderClassic(Context context, Intent intent, String name)
    {
        this.context = context;
        // The setIcon calls add their extras to this same intent, so they must run before install
        // or createShortcutResultIntent for the icon to be included.
        this.intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT")
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent)
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
    }

    @Override
    public Intent createShortcutResultIntent()
    {
        // A copy is returned, and install sends a copy too, so later setIcon calls do not change
        // an intent already handed out.
        return new Intent(intent);
    }

    @Override
    public void install()
    {
        context.sendBroadcast(new Intent(intent));
    }

    @Override
    public ShortcutBuilder setIcon(int resId)
    {
        this.intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, resId));
        return this;
    }

    @Override
    public ShortcutBuilder setIcon(Bitmap bitmap)
    {
        this.intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
        return this;
    }
}
