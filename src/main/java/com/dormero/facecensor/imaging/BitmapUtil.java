/*
 * Static bitmap helpers for loading, orienting, cropping and obscuring images. loadScaledBitmap
 * reads a content URI in two passes: first only the bounds, so calculateInSampleSize can pick a
 * power-of-two reduction, then the pixels. It then rotates and shrinks the result with one matrix,
 * and openUriStream and closeQuietly serve both passes. decodeFileOriented rotates a file's image
 * by its EXIF orientation, pixelate fills blocks with colours from samplePixel, and blur hands off
 * to FaceRange.
 */
package com.dormero.facecensor.imaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;

import com.dormero.facecensor.video.model.FaceRange;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtil {

    public static int DEFAULT_BLOCK_SIZE = 8;

    public static int dpToPx(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /**
     * Reads the block's centre pixel, clamped to the last column and row so that a block cut off
     * at the right or bottom edge still samples inside the bitmap. For example, block 8 at x = 16
     * in a 20-wide bitmap gives 20, which is clamped to 19. Returns 0 if getPixel throws.
     */
    private static int samplePixel(Bitmap bmp, int startX, int startY, int w, int h) {
        int pX = startX + w / 2, pY = startY + h / 2;
        pX = Math.min(pX, bmp.getWidth() - 1);
        pY = Math.min(pY, bmp.getHeight() - 1);
        int px = 0;
        try {
            px = bmp.getPixel(pX, pY);
        } catch (Exception ex) {
            // never mind
        }
        return px;
    }

    /**
     * Doubles the sample size while both halved dimensions, divided by it, still exceed the
     * target, so the result is a power of two. For example, 4000x3000 with target 1000x1000 has
     * halves 2000 and 1500, both above 1000, so 1 becomes 2; then 2000/2 = 1000 is not above the
     * target and 2 is returned.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int targetWidth, int targetHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > targetHeight || width > targetWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > targetHeight
                    && (halfWidth / inSampleSize) > targetWidth) {
                inSampleSize *= 2;
            }
        }
        Log.d("BitmapUtil", "calculateInSampleSize = " + inSampleSize);
        return inSampleSize;
    }

    /**
     * Decodes bounds only, then decodes pixels with the sample size on a reopened stream. Returns
     * null if the URI cannot be opened or decoded. Without a sizeMapper nothing is reduced.
     */
    public static Bitmap loadScaledBitmap(Context ctx, Uri source, int rot, SizeMapper sizeMapper) {

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inJustDecodeBounds = true;
        InputStream stream = openUriStream(ctx, source);
        if (stream == null) return null;
        Bitmap bitmap = BitmapFactory.decodeStream(stream, null, bitmapOptions);
        closeQuietly(stream);
        Size srcSize = new Size(bitmapOptions.outWidth, bitmapOptions.outHeight);
        Size targetSize;
        if (sizeMapper != null) {
            targetSize = sizeMapper.transform(srcSize);
            // The 2000 cap per side applies only to choosing the sample size; the uncapped target
            // width still drives the final scale below.
            bitmapOptions.inSampleSize = calculateInSampleSize(bitmapOptions, Math.min(targetSize.width, 2000), Math.min(targetSize.height, 2000));
        } else {
            targetSize = new Size(srcSize.width, srcSize.height);
        }
        bitmapOptions.inJustDecodeBounds = false;

        // The bounds pass consumed the first stream, so the URI is opened again for the pixel
        // decode.
        stream = openUriStream(ctx, source);

        bitmap = BitmapFactory.decodeStream(stream, null, bitmapOptions);

        closeQuietly(stream);
        if (bitmap == null) return null;

        final Matrix transform = new Matrix();

        float scale = 1;
        // Only the width decides the scale, and only downwards. A target of 500 for a 2000-wide
        // decode gives 0.25, while a wider target leaves 1.
        if (targetSize.width < bitmap.getWidth()) {
            scale = targetSize.width * 1.0f / bitmap.getWidth();
        }
        // Rotation and a uniform scale commute, so their order here does not change the result,
        // and createBitmap applies both in one filtered copy.
        transform.setRotate(rot);

        if (scale != 1)
            transform.postScale(scale, scale);

        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), transform, true);
        System.gc();
        return bitmap;
    }


    public static Bitmap blur(Bitmap src, int radius) {
        if (src == null || src.isRecycled() || src.getConfig() == null) return null;
        return FaceRange.blurBitmap(src, 1, radius);
    }

    /**
     * Builds a 2r x 2r bitmap and draws src shifted so that its point (x, y) lands at the centre
     * (r, r). For example, x = 100, y = 50, r = 20 draws src at (-80, -30) on a 40x40 canvas. A
     * null or recycled src is not drawn at all.
     */
    public static Bitmap createCenteredBitmap(Bitmap src, Integer x, Integer y, Integer radius) {
        final int sizeMax = radius << 1;
        final Bitmap bitmap = Bitmap.createBitmap(sizeMax, sizeMax, Bitmap.Config.ARGB_8888    );
        final Canvas canvas = new Canvas(bitmap);
        final int cx = -x + radius;
        final int cy = -y + radius;
        if(src != null && ! src.isRecycled())
            canvas.drawBitmap(src, cx, cy, null);
        return bitmap;
    }

    public static Bitmap decodeFileOriented(final String path, boolean mutable) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = mutable;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if(bitmap != null){
            int orientation = 0;
            try {
                ExifInterface ei = new ExifInterface(path);
                orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                // Only the three plain rotations map to degrees. Normal, mirrored, transposed and
                // unknown values give 0, and an IOException while reading EXIF also leaves 0.
                switch(orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        orientation = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        orientation = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        orientation = 270;
                        break;
                    case ExifInterface.ORIENTATION_NORMAL:
                    default:
                        orientation = 0;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            Matrix m = new Matrix();
            m.setRotate(orientation);
            // A failed decode skips EXIF and returns null.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        }

        return bitmap;
    }

    /**
     * Any failure to open the URI yields null instead of an exception, so callers must check the
     * result.
     */
    static InputStream openUriStream(Context ctx, Uri source) {
        InputStream stream = null;
        try {
            stream = ctx.getContentResolver().openInputStream(source);
        } catch (Exception e) {
        }
        return stream;
    }

    static void closeQuietly(InputStream stream) {
        try {
            stream.close();
        } catch (Exception ex) {
            // never mind
        }
    }

    public static Bitmap pixelate(Bitmap src, int block) {
        if (src == null || src.isRecycled()) return null;
        Bitmap pixelated = src.copy(Bitmap.Config.ARGB_8888,true);
        Canvas canvas = new Canvas(pixelated);
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        // Blocks at the right and bottom edges may run past the canvas; the draw clips them.
        for (int x = 0; x < src.getWidth(); x += block) {
            for (int y = 0; y < src.getHeight(); y += block) {
                p.setColor(samplePixel(src, x, y, block, block));
                canvas.drawRect(x, y, x + block, y + block, p);
            }
        }

        return pixelated;
    }


    /**
     * Maps the source size to the wanted output size. loadScaledBitmap uses both sides, capped at
     * 2000, for the sample size and only the width for the final scale.
     */
    public static interface SizeMapper {
        Size transform(Size src);
    }

    public static class Size {
        public int width;
        public int height;

        public Size(int w, int h) {
            this.width = w;
            this.height = h;
        }

    }

}
