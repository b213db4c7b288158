/*
 * Turns drawable resources and bitmaps into scaled Bitmaps and map BitmapDescriptors, and reads
 * and writes image files. The resource-based methods reuse bitmaps from the memory cache inherited
 * from BitmapUtilCache, keyed by the resource id as a string, so a later request for the same id
 * scales or draws into the cached bitmap instead of making a new one. decodeFile downsamples by a
 * power of two. saveImageFile and zipFile both write the single file taxiadmin in the app's files
 * directory, so each overwrites what the other wrote.
 */
package org.ta.easy.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.Log;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public final class BitmapUtil extends BitmapUtilCache {

    /**
     * Width and height are scaled by the same factor and each is rounded. For example, a 100 by 60
     * bitmap at 1.5 becomes 150 by 90.
     */
    public BitmapDescriptor bitmapSizeByScale(Context context, int resource, float widthScale) {
        String cacheKey = String.valueOf(resource);
        Bitmap bitmap = getBitmapFromMemCache(cacheKey);
        if (bitmap == null) {
            // A mutable ARGB_8888 copy of the decoded resource is what gets cached.
            bitmap = BitmapFactory.decodeResource(context.getResources(), resource).copy(Bitmap.Config.ARGB_8888, true);
            addBitmapToMemoryCache(cacheKey, bitmap);
        }
        int outWidth = Math.round(bitmap.getWidth() * widthScale);
        int outHeight = Math.round(bitmap.getHeight() * widthScale);

        // With filter false, createScaledBitmap uses nearest-neighbour sampling instead of
        // bilinear filtering.
        return BitmapDescriptorFactory
                .fromBitmap(Bitmap.createScaledBitmap(bitmap, outWidth, outHeight, false));
    }

    public BitmapDescriptor bitmapSizeByScale(Bitmap bitmap, float widthScale) {
        int outWidth = Math.round(bitmap.getWidth() * widthScale);
        int outHeight = Math.round(bitmap.getHeight() * widthScale);
        return BitmapDescriptorFactory
                .fromBitmap(Bitmap.createScaledBitmap(bitmap, outWidth, outHeight, false));
    }

    /**
     * Tints the drawable with a colour resource, then renders and scales it.
     */
    public BitmapDescriptor bitmapSizeByScale(Context context, int resource, @ColorRes int color, float widthScale) {
        Drawable vectorDrawable = context.getResources().getDrawable(resource);
        // SRC_IN gives every visible pixel that colour and keeps its alpha.
        vectorDrawable.setColorFilter(context.getResources().getColor(color), PorterDuff.Mode.SRC_IN);
        // The cache key is the resource id alone, the same key the other resource methods use, so
        // the tinted drawing may go onto a bitmap that another colour or method cached first.
        Bitmap bitmap = getBitmap(vectorDrawable, String.valueOf(resource));
        int outWidth = Math.round(bitmap.getWidth() * widthScale);
        int outHeight = Math.round(bitmap.getHeight() * widthScale);

        return BitmapDescriptorFactory
                .fromBitmap(Bitmap.createScaledBitmap(bitmap, outWidth, outHeight, false));
    }

    /**
     * These three overloads differ only in parameter type; getBitmap(Context, int) picks one by
     * the drawable's runtime class.
     */
    @TargetApi(21)
    private Bitmap getBitmap(VectorDrawable vectorDrawable, String cacheKey) {
        Bitmap bitmap = getBitmapFromMemCache(cacheKey);
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
                    vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            addBitmapToMemoryCache(cacheKey, bitmap);
        }
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vectorDrawable.draw(canvas);
        return bitmap;
    }

    private Bitmap getBitmap(VectorDrawableCompat vectorDrawable, String cacheKey) {
        Bitmap bitmap = getBitmapFromMemCache(cacheKey);
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
                    vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            addBitmapToMemoryCache(cacheKey, bitmap);
        }
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vectorDrawable.draw(canvas);
        return bitmap;
    }

    /**
     * Draws the drawable over the whole bitmap at its intrinsic size; a bitmap taken from the
     * cache is not cleared first.
     */
    private Bitmap getBitmap(Drawable vectorDrawable, String cacheKey) {
        Bitmap bitmap = getBitmapFromMemCache(cacheKey);
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
                    vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            addBitmapToMemoryCache(cacheKey, bitmap);
        }
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vectorDrawable.draw(canvas);
        return bitmap;
    }

    /**
     * A BitmapDrawable returns its own bitmap without caching, vector types are rendered through
     * the cache, and any other type throws IllegalArgumentException.
     */
    @TargetApi(21)
    public Bitmap getBitmap(Context context, @DrawableRes int resource) {
        Drawable vectorDrawable = ContextCompat.getDrawable(context, resource);
        if (vectorDrawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) vectorDrawable).getBitmap();
        } else if (vectorDrawable instanceof VectorDrawableCompat) {
            return getBitmap((VectorDrawableCompat) vectorDrawable, String.valueOf(resource));
        } else if (vectorDrawable instanceof VectorDrawable) {
            return getBitmap((VectorDrawable) vectorDrawable, String.valueOf(resource));
        } else
            throw new IllegalArgumentException("Unsupported drawable type");
    }

    /**
     * Unlike the instance methods, this neither caches nor scales: it tints with a colour int
     * through DrawableCompat and renders at intrinsic size.
     */
    public static BitmapDescriptor vectorToBitmap(Context context, @DrawableRes int id, @ColorInt int color) {
        Drawable vectorDrawable = ResourcesCompat.getDrawable(context.getResources(), id, null);
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
                vectorDrawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        DrawableCompat.setTint(vectorDrawable, color);
        vectorDrawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }


    public static Bitmap decodeFile(File f) {
        return decodeFile(f, 70);
    }

    /**
     * The first decode reads only the dimensions. The loop doubles scale while one more halving
     * keeps both sides at least size.
     */
    public static Bitmap decodeFile(File f, int size) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(new FileInputStream(f), null, o);
            final int REQUIRED_SIZE = size;
            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            // Example with 1000 by 800 and size 70: scale goes 1, 2, 4, 8, and stops at 8 because
            // 1000/8/2 = 62 < 70, giving about 125 by 100.
            int scale = 1;
            while (true) {
                if (width_tmp / scale / 2 < REQUIRED_SIZE || height_tmp / scale / 2 < REQUIRED_SIZE) {
                    break;
                }
                scale *= 2;
            }
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            // inSampleSize takes the power of two found above; a missing file makes the method
            // return null.
            return BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
        } catch (FileNotFoundException e) {}
        return null;
    }

    /**
     * Deletes and recreates the file, then writes a PNG at quality 100. The path is returned even
     * if writing fails.
     */
    public static String saveImageFile(Context context, Bitmap bitmap) {
        File file = new File(context.getFilesDir(), "taxiadmin");

        try { file.delete(); file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return file.getAbsolutePath();
    }

    /**
     * Decodes with a minimum side of 200 and writes the same taxiadmin file; PNG is lossless and
     * ignores the quality of 50. If decoding gives null, the exception that follows is logged and
     * the path is still returned.
     */
    @Deprecated
    public static String zipFile(Context context, String path) {
        File file = new File(path);
        Bitmap bitmap = decodeFile(file, 200);
        File outFile = new File(context.getFilesDir(), "taxiadmin");

        try {
            FileOutputStream fos = new FileOutputStream(outFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 50, fos);
            fos.flush();
            fos.close();
            bitmap.recycle();
        } catch (Exception e) {
            Log.e("AvatarFile", "Failed to save/resize image due to: " + e.toString());
        }
        return outFile.getAbsolutePath();
    }
}
