/*
 * Composites a favicon onto the app's shortcut background image, drawing it scaled into a square
 * centered on the background.
 */
package com.brarilin.gbookmark.activity.navigator.shortcut;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.brarilin.gbookmark.R;

class ShortcutIconBuilder
{
    private final Bitmap foreground;
    private final Bitmap background;
    private final Paint paint;
    private final RectF iconRect;

    ShortcutIconBuilder(Resources resources, Bitmap original)
    {
        this.foreground = original;
        this.background = BitmapFactory.decodeResource(resources, R.drawable.ic_shortcut_gbookmark);
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.paint.setColor(Color.WHITE);

        // The favicon square is 16dp wide. For example, at density 3.0 it is 48px, and on a 144px
        // background its left and top are (144 - 48) / 2 = 48.
        final float density = resources.getDisplayMetrics().density;
        final float LAUNCHER_ICON_SIZE_DP = 16;
        final float iconSize = LAUNCHER_ICON_SIZE_DP * density;
        final float left = (background.getWidth() - iconSize) / 2;
        final float top = (background.getHeight() - iconSize) / 2;

        this.iconRect = new RectF(left, top, left + iconSize, top + iconSize);
    }

    Bitmap build()
    {
        // The copy is a mutable ARGB_8888 bitmap that a Canvas can draw on. Decoded resources are
        // immutable by default, and the background itself stays untouched, so build can run more
        // than once.
        Bitmap result = background.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        // A null source rect draws the whole favicon, stretched to fit iconRect whatever its own
        // size.
        canvas.drawBitmap(foreground, null, iconRect, this.paint);
        return result;
    }
}
