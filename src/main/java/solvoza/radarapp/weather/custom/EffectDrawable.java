/*
 * Blurs a bitmap by drawing a shrunken copy stretched back into the drawable's bounds with bitmap
 * filtering; setRadius sets the shrink factor and toBitmap turns any drawable into a bitmap this
 * class can take.
 */
package solvoza.radarapp.weather.custom;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap blurred: shrunk by the radius and stretched back with filtering.
 */
public class EffectDrawable extends Drawable {
    private final Bitmap bitmap;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * 1 draws the bitmap at full resolution, so there is no blur until setRadius raises it.
     */
    private float radius = 1f;

    public EffectDrawable(Bitmap bitmap) {
        this.bitmap = bitmap;
        // The blurred pixels replace what is under them, so the drawable can draw onto its own bitmap.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

    /**
     * A mutable bitmap of the drawable at its own size (1 x 1 when it has none).
     */
    public static Bitmap toBitmap(Drawable drawable) {
        // A drawable without an intrinsic size reports -1, which these clamps turn into 1.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    public void setRadius(float radius) {
        // Values below 1 would enlarge the copy instead of shrinking it, so they are raised to 1.
        this.radius = Math.max(1f, radius);
    }

    @Override
    public void draw(Canvas canvas) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // A new scaled copy is made on every draw; e.g. 200 x 100 with radius 4 gives 50 x 25, and
        // since rounding can reach 0 for tiny bitmaps, each side is clamped to 1.
        Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width / radius)), Math.max(1, Math.round(height / radius)), true);
        // Unset bounds fall back to the bitmap's own size at the origin.
        Rect bounds = getBounds().isEmpty() ? new Rect(0, 0, width, height) : getBounds();
        canvas.drawBitmap(small, null, bounds, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
