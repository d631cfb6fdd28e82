/*
 * Turns a loaded image into a round avatar for Picasso: it cuts the centred square out of the
 * source, paints that square into a circle on a new bitmap, and recycles both the source and the
 * square. Only the returned bitmap stays in use.
 */
package com.velvovik.library.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * A Picasso transformation that makes an avatar round: the centre square of the image cut to a
 * circle, with transparent corners.
 */
public class AvatarTransformation implements Transformation {

    public AvatarTransformation(Context context) {
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // The square side is the shorter edge; for a 300 x 200 source, size is 200, x is 50 and y
        // is 0.
        int size = Math.min(source.getWidth(), source.getHeight());
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;
        Bitmap square = Bitmap.createBitmap(source, x, y, size, size);
        // createBitmap can return the source itself when the square is the whole image; recycling
        // it then would destroy the bitmap still being drawn from.
        if (square != source) {
            source.recycle();
        }
        // getConfig can be null for some bitmap formats, so ARGB_8888 is the fallback, which also
        // keeps the corners transparent.
        Bitmap.Config config = square.getConfig() != null ? square.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap round = Bitmap.createBitmap(size, size, config);
        Canvas canvas = new Canvas(round);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        float radius = size / 2f;
        canvas.drawCircle(radius, radius, radius, paint);
        // The circle has been drawn into round, so the square is no longer needed.
        square.recycle();
        return round;
    }

    @Override
    public String key() {
        // Picasso uses this key in its cache keys, so one constant lets every round avatar of the
        // same image share a cached result.
        return "avatar-circle";
    }
}
