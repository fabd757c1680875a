/*
 * Draws a map marker: a pin bitmap with an optional text label, styled from the Theme's waypoint
 * font settings. Both constructors read text size, colour, typeface and a dp text offset from
 * Theme. They differ only in whether the pin is decoded from a resource or handed in as a Bitmap,
 * and the bitmap's size becomes the drawable's intrinsic size. draw() paints the bitmap and the
 * label with one shared Paint, scaling the text colour's alpha by the value last given to
 * setAlpha. The boolean flag picks between two layouts for the pin and its label.
 */
package uk.co.lanbetro.core.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import uk.co.lanbetro.core.theme.Theme;

public class MapPinDrawable extends Drawable {

    private final Paint mPaint;
    private final String mText;
    private final RectF mRect;
    private final int mTextSize;
    private final int mTextColor;
    private final DisplayMetrics mDisplayMetrics;
    private final boolean mPinOnOSMMap;
    private final Bitmap mPinBitmap;
    private final Typeface mTextTypeface;
    private final int mTextOffsetX;
    private final int mTextOffsetY;
    /**
     * Starts fully opaque; draw() multiplies the text colour's own alpha by this.
     */
    private int mAlpha = 255;

    public MapPinDrawable(Context context, int pinResourceId, String text, boolean myRideLocationPin, int textColor) {

        mText = text;

        // get information from theme
        mTextSize = Theme.getInstance().getFontSizeDp(context, "modules.map.waypoint_font");
        // A textColor of 0 means "use the theme colour", so that exact colour value can't be
        // passed in.
        if (textColor == 0) {
            mTextColor = Theme.getInstance().getColor("modules.map.waypoint_font_color");
        } else {
            mTextColor = textColor;
        }
        mTextTypeface = Theme.getInstance().getTypeface(context, "modules.map.waypoint_font");
        // The theme list needs at least two integers: index 0 is the x offset and index 1 the y
        // offset, both in dp.
        mTextOffsetX = Theme.getInstance().getList("modules.map.waypoint_text_offset", Integer.class).get(0);
        mTextOffsetY = Theme.getInstance().getList("modules.map.waypoint_text_offset", Integer.class).get(1);
        mPinOnOSMMap = myRideLocationPin;

        // create paint and load pin bitmap
        mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        mPaint.setAntiAlias(true);
        mDisplayMetrics = context.getResources().getDisplayMetrics();

        // create bitmap from resource
        mPinBitmap = BitmapFactory.decodeResource(context.getResources(), pinResourceId);

        // decodeResource returns null when the resource can't be decoded; the zero-sized rect then
        // gives an intrinsic size of 0, and draw() paints nothing.
        if (mPinBitmap == null) {
            mRect = new RectF(0, 0, 0, 0);
        } else {
            // create drawing bounds
            mRect = new RectF(0, 0, mPinBitmap.getWidth(), mPinBitmap.getHeight());
        }
    }

    /**
     * Uses the given bitmap as it is; the bitmap must be non-null, because its width and height
     * are read straight away for the bounds.
     */
    public MapPinDrawable(Context context, Bitmap pinResourceBitmap, String text, boolean myRideLocationPin, int textColor) {

        mText = text;

        // get information from theme
        mTextSize = Theme.getInstance().getFontSizeDp(context, "modules.map.waypoint_font");
        if (textColor == 0) {
            mTextColor = Theme.getInstance().getColor("modules.map.waypoint_font_color");
        } else {
            mTextColor = textColor;
        }
        mTextTypeface = Theme.getInstance().getTypeface(context, "modules.map.waypoint_font");
        mTextOffsetX = Theme.getInstance().getList("modules.map.waypoint_text_offset", Integer.class).get(0);
        mTextOffsetY = Theme.getInstance().getList("modules.map.waypoint_text_offset", Integer.class).get(1);
        mPinOnOSMMap = myRideLocationPin;

        // create paint
        mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        mPaint.setAntiAlias(true);
        mDisplayMetrics = context.getResources().getDisplayMetrics();

        // use the given bitmap
        mPinBitmap = pinResourceBitmap;

        // create drawing bounds
        mRect = new RectF(0, 0, mPinBitmap.getWidth(), mPinBitmap.getHeight());
    }

    @Override
    public void draw(Canvas canvas) {
        if (mPinBitmap == null) {
            return;
        }
        mPaint.setColor(mTextColor);
        // Example: colour alpha 200 and mAlpha 128 give 200*128/255 = 100 after integer division.
        mPaint.setAlpha(Color.alpha(mTextColor) * mAlpha / 255);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(mTextSize);
        mPaint.setTypeface(mTextTypeface);

        // With a 40x60 bitmap, the bitmap is drawn from y=30 to y=90, and the label is centred at
        // x=20 with its baseline at y=60.
        if (mPinOnOSMMap) { // use bottom of marker for text in pin head
            canvas.drawBitmap(mPinBitmap, mRect.centerX() - mRect.width() / 2, mRect.centerY(), mPaint);
            canvas.drawText(mText, mRect.centerX(), mRect.centerY() + mRect.height() / 2f, mPaint);
        } else { // use center of marker for text in pin head
            // The bitmap fills mRect from (0,0); the label is centred on the rect's centre plus
            // the theme offset, and an empty label is not drawn.
            canvas.drawBitmap(mPinBitmap, mRect.centerX() - mRect.width() / 2, mRect.centerY() - mRect.height() / 2, mPaint);
            if (!mText.equals("")) {
                // calculate px value from theme dp offset
                float dx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mTextOffsetX, mDisplayMetrics);
                float dy = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mTextOffsetY, mDisplayMetrics);
                canvas.drawText(mText, mRect.centerX() + dx, mRect.centerY() + dy, mPaint);
            }
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Kept so draw() can scale the text alpha; the paint alpha set here is overwritten at the
        // start of each draw().
        mAlpha = alpha;
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Reports TRANSLUCENT whatever the bitmap or alpha is.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        // The bitmap's pixel size, or 0 when no bitmap was decoded.
        return (int) mRect.width();
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) mRect.height();
    }
}
