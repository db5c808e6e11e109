/*
 * A Glide bitmap transformation whose radius is converted to pixels once, in the constructor.
 * Equality, the hash and the disk-cache key are all built from that pixel radius, so Glide treats
 * two instances with the same radius as the same transformation.
 */
package com.quaratra.teacherassistant.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** Glide's rounded corners, the radius given in dp. */
public class SimpleRoundedCornersqj extends BitmapTransformation {
    private final int radius;

    public SimpleRoundedCornersqj(Context context, int radiusDp) {
        // Converts dp to pixels: 8 dp at density 2.75 gives 22 px after rounding.
        this.radius = Math.round(radiusDp * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        return TransformationUtils.roundedCorners(pool, toTransform, radius);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SimpleRoundedCornersqj && ((SimpleRoundedCornersqj) o).radius == radius;
    }

    @Override
    public int hashCode() {
        return ("SimpleRoundedCornersqj" + radius).hashCode();
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // The key text changes whenever the radius does; otherwise the disk cache could return a
        // bitmap rounded at another radius.
        messageDigest.update(("SimpleRoundedCornersqj" + radius).getBytes(StandardCharsets.UTF_8));
    }
}
