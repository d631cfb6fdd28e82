/*
 * Fills a RelativeLayout with stacked, full-size copies of a long watermark text. Each copy is
 * rotated 15 degrees counterclockwise and shifted sideways, so together they form diagonal bands
 * across the screen. The text constructor measures the screen and the widest line, stores the
 * derived geometry in fields, and then builds the copies. Each inner SlantedTextView reads those
 * fields when it is created. The constructor needs an Activity context, because it casts the
 * context to reach the display.
 */
package com.velvovik.library.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvovik.library.R;

public class WaterMarkView extends RelativeLayout {

    Context context;
    String text;

    private int screenWidth;
    private int screenHeight;

    private int textWidth;
    private int copyCount;

    private double rotatedWidth;
    private double rotatedHeight;
    private double rotatedExtent;

    private final static int ANGLE = -15;

    private final static double COS_ANGLE = Math.abs(Math.cos(ANGLE * Math.PI / 180));
    /**
     * The sine of the angle, computed as the cosine of its complement, converted to radians as a
     * whole.
     */
    private final static double SIN_ANGLE = Math.abs(Math.cos((90 - Math.abs(ANGLE)) * Math.PI / 180));

    public WaterMarkView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WaterMarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WaterMarkView(Context context, String text) {
        super(context);
        this.text = text;
        this.context = context;
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        // The usable height leaves out the title bar dimension. It later gives the extra
        // horizontal span that the rotation adds.
        screenHeight = dm.heightPixels - context.getResources().getDimensionPixelSize(R.dimen.title_bar_height);

        TextView textView=new TextView(context);
        Rect bounds=new Rect();
        Paint paint = textView.getPaint();
        if (this.text.contains("\n")) {
            String[] strSplit = this.text.split("\\n");
            for (int i = 0; i < strSplit.length; i++) {
                paint.getTextBounds(strSplit[i], 0, strSplit[i].length(), bounds);
                int tempWidth = bounds.width();
                if (tempWidth > textWidth) {
                    textWidth = tempWidth;
                }
            }
        } else {
            paint.getTextBounds(this.text, 0, this.text.length(), bounds);
            textWidth =  bounds.width();
        }

        // Adds 180px of spacing to the widest line's width. The copy count and every offset step
        // by this padded width.
        textWidth += 180;

        rotatedWidth = textWidth * COS_ANGLE;
        rotatedHeight = screenHeight * SIN_ANGLE;
        rotatedExtent = rotatedWidth + rotatedHeight;
        // Counts the copies needed to cover the screen width measured along the slant, plus one.
        // With a width of 1080 and a padded text width of 500, 1080 / 0.9659 gives 1118, 1118 /
        // 500 gives 2, so there are 3 copies.
        copyCount = (int)(screenWidth / COS_ANGLE) / textWidth + 1;

        // Doubling ten times leaves 1024 back-to-back repetitions of the text, and every copy
        // shows all of them.
        for (int i = 0; i < 10; i++) {
            this.text += this.text;
        }
        rebuildWatermarks();
    }

    private void rebuildWatermarks() {
        removeAllViews();
        for (int i = 0; i < copyCount; i++) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            TextView tv = new SlantedTextView(context, i);
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
            tv.setTextColor(context.getResources().getColor(R.color.gk_water_mark_color));
            tv.setLayoutParams(layoutParams);
            tv.setText(text);
            tv.setLineSpacing(0, 1.0f);
            addView(tv);
        }
    }

    class SlantedTextView extends TextView {
        private float offsetX;

        public SlantedTextView(Context context, int offsetCopyCount) {
            super(context);
            // Moves copy i right by i slanted text widths, then back by half the spare width and
            // half the rotated height. For a 1080 x 1800 area and a padded width of 500,
            // rotatedExtent is about 948.8, so copy 0 sits near -298.5, copy 1 near 184.4 and copy
            // 2 near 667.4.
            offsetX = (float) (offsetCopyCount * textWidth * COS_ANGLE -
                    (screenWidth - rotatedExtent) / 2.0 -
                    screenHeight * SIN_ANGLE / 2);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.save();

            // The shift comes before the rotation, so the pivot at the view's center moves with
            // each copy and every band is turned about its own shifted center.
            canvas.translate(offsetX, getExtendedPaddingTop());
            canvas.rotate(ANGLE, getWidth()/2.0f, getHeight()/2.0f);

            super.onDraw(canvas);
            canvas.restore();
        }
    }
}
