/*
 * Holds a censor region that lasts over a time span [start, end) and a set of keyed rectangles
 * stored at a scale factor. The rectangles are turned into one Path divided by that scale, or into
 * one editable HandlePath each at stored coordinates. The HandlePath's handle ids are the sparse
 * keys, so edits can be written back with setRect or removeRect. The range is parceled as start,
 * end, scale and then the rectangle list. Static helpers stack-blur or pixelate a bitmap, shrink a
 * rectangle toward its center, and draw random keys.
 */
package com.dormero.facecensor.video.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;

import com.dormero.facecensor.video.model.CensorShapes.ShapeType;
import com.dormero.facecensor.video.utils.ListUtils;

import java.util.ArrayList;
import java.util.List;

public class FaceRange implements Parcelable {

    public static final Creator<FaceRange> CREATOR = new Creator<FaceRange>() {
        @Override
        public FaceRange createFromParcel(Parcel source) {
            return createFaceRange(source);
        }

        @Override
        public FaceRange[] newArray(int size) {
            return newFaceRangeArray(size);
        }

        public FaceRange[] newFaceRangeArray(int size) {
            return new FaceRange[size];
        }

        public FaceRange createFaceRange(Parcel in) {
            return new FaceRange(in);
        }
    };

    // Stack blur: a horizontal pass into r/g/b, then a vertical pass back into pix.
    public static Bitmap blurBitmap(Bitmap bitmap, float rat, int radius) {
        // The copy is made before the radius check, so a radius below 1 still allocates a copy and
        // then returns null.
        Bitmap blurred = bitmap.copy(bitmap.getConfig(), true);

        if (radius < 1) {
            return null;
        }
        int w = blurred.getWidth();
        int h = blurred.getHeight();

        int[] pix = new int[(w * h)];
        Log.e("pix", w + " " + h + " " + pix.length);
        blurred.getPixels(pix, 0, w, 0, 0, w, h);

        // The window spans div = 2*radius+1 pixels, weighted in a triangle: 1, 2, ..., radius+1,
        // ..., 1. Those weights add up to (radius+1)^2.
        int div = (radius + radius) + 1;
        int[] r = new int[(w * h)];
        int[] g = new int[(w * h)];
        int[] b = new int[(w * h)];
        int[] vmin = new int[Math.max(w, h)];
        // Lookup table from a weighted channel sum to its average. (div+1)>>1 is radius+1, so each
        // entry is i/(radius+1)^2. The largest possible sum is 255*(radius+1)^2, so the table
        // length of 256 times that divisor covers it. With radius 1, sums are divided by 4.
        int[] dv = new int[(256 * (((div + 1) >> 1) * ((div + 1) >> 1)))];
        for (int i = 0; i < dv.length; i++) {
            dv[i] = i / ((((div + 1) >> 1) * ((div + 1) >> 1)));
        }
        // Ring buffer holding the RGB of the div pixels currently in the window.
        int[][] stack = new int[div][3];
        int rsum = 0;
        int gsum = 0;
        int bsum = 0;
        int yw = 0;
        int yp = 0;
        int y = 0;
        while (y < h) {
            rsum = 0;
            gsum = 0;
            bsum = 0;
            int rinsum = 0;
            int ginsum = 0;
            int binsum = 0;
            int routsum = 0;
            int goutsum = 0;
            int boutsum = 0;
            // Seeds the window for the row's first pixel. Positions left of the row reuse pixel 0
            // via max(i,0). outsum collects the left half and the center (i <= 0); insum collects
            // the right half.
            for (int i = -radius; i <= radius; i++) {
                int p = pix[yp + Math.min(w - 1, Math.max(i, 0))];
                int[] sir = stack[i + radius];
                sir[0] = (p & 0xff0000) >> 16;
                sir[1] = (p & 0x00ff00) >> 8;
                sir[2] = p & 0x0000ff;
                int rbs = (radius + 1) - Math.abs(i);
                rsum += sir[0] * rbs;
                gsum += sir[1] * rbs;
                bsum += sir[2] * rbs;
                if (i > 0) {
                    rinsum += sir[0];
                    ginsum += sir[1];
                    binsum += sir[2];
                } else {
                    routsum += sir[0];
                    goutsum += sir[1];
                    boutsum += sir[2];
                }
            }
            int yi = yp;
            int stackpointer = radius;
            int x = 0;
            while (x < w) {
                r[yi] = dv[rsum];
                g[yi] = dv[gsum];
                b[yi] = dv[bsum];
                rsum -= routsum;
                gsum -= goutsum;
                bsum -= boutsum;
                // The slot radius places behind the center holds the pixel leaving on the left.
                // Its color is removed from outsum, and the slot is then reused for the pixel
                // entering on the right.
                int[] sir = stack[(stackpointer - radius + div) % div];
                routsum -= sir[0];
                goutsum -= sir[1];
                boutsum -= sir[2];
                if (y == 0) {
                    // The clamped index of the entering column, x+radius+1 capped at w-1, is
                    // computed only on the first row and reused for all later rows.
                    vmin[x] = Math.min(x + radius + 1, w - 1);
                }
                int p = pix[yw + vmin[x]];
                sir[0] = (p & 0xff0000) >> 16;
                sir[1] = (p & 0x00ff00) >> 8;
                sir[2] = p & 0x0000ff;
                rinsum += sir[0];
                ginsum += sir[1];
                binsum += sir[2];
                rsum += rinsum;
                gsum += ginsum;
                bsum += binsum;
                stackpointer = (stackpointer + 1) % div;
                // After advancing, this slot is the new center pixel. It moves from the incoming
                // half to the outgoing half of the sums.
                sir = stack[stackpointer % div];
                routsum += sir[0];
                goutsum += sir[1];
                boutsum += sir[2];
                rinsum -= sir[0];
                ginsum -= sir[1];
                binsum -= sir[2];
                yi++;
                x++;
            }
            yw += w;
            y++;
            // yi has just passed the row end, so it equals the start offset of the next row.
            yp = yi;
        }
        for (int x = 0; x < w; x++) {
            rsum = 0;
            gsum = 0;
            bsum = 0;
            int rinsum = 0;
            int ginsum = 0;
            int binsum = 0;
            int routsum = 0;
            int goutsum = 0;
            int boutsum = 0;
            // The vertical pass reads the horizontal results in r, g and b. It starts radius rows
            // above the top, and max(0, yp) clamps those taps to row 0.
            yp = (-radius) * w;
            for (int i = -radius; i <= radius; i++) {
                int yi = Math.max(0, yp) + x;
                int[] sir = stack[i + radius];
                sir[0] = r[yi];
                sir[1] = g[yi];
                sir[2] = b[yi];
                int rbs = (radius + 1) - Math.abs(i);
                rsum += r[yi] * rbs;
                gsum += g[yi] * rbs;
                bsum += b[yi] * rbs;
                if (i > 0) {
                    rinsum += sir[0];
                    ginsum += sir[1];
                    binsum += sir[2];
                } else {
                    routsum += sir[0];
                    goutsum += sir[1];
                    boutsum += sir[2];
                }
                // yp stops advancing once the tap offset reaches h-1, so in images shorter than
                // the window the lower taps repeat the last row.
                if (i < h - 1) {
                    yp += w;
                }
            }
            int yi = x;
            int stackpointer = radius;
            for (y = 0; y < h; y++) {
                // Keeps the source alpha and writes the averaged R, G and B from the dv table.
                pix[yi] = (0xff000000 & pix[yi]) | (dv[rsum] << 16) | (dv[gsum] << 8) | dv[bsum];
                rsum -= routsum;
                gsum -= goutsum;
                bsum -= boutsum;
                int[] sir = stack[(stackpointer - radius + div) % div];
                routsum -= sir[0];
                goutsum -= sir[1];
                boutsum -= sir[2];
                if (x == 0) {
                    // Row offsets for the entering pixel are cached while processing column 0,
                    // with the row clamped to h-1.
                    vmin[y] = Math.min(y + radius + 1, h - 1) * w;
                }
                int p = x + vmin[y];
                sir[0] = r[p];
                sir[1] = g[p];
                sir[2] = b[p];
                rinsum += sir[0];
                ginsum += sir[1];
                binsum += sir[2];
                rsum += rinsum;
                gsum += ginsum;
                bsum += binsum;
                stackpointer = (stackpointer + 1) % div;
                sir = stack[stackpointer];
                routsum += sir[0];
                goutsum += sir[1];
                boutsum += sir[2];
                rinsum -= sir[0];
                ginsum -= sir[1];
                binsum -= sir[2];
                yi += w;
            }
        }
        Log.e("pix", w + " " + h + " " + pix.length);
        blurred.setPixels(pix, 0, w, 0, 0, w, h);
        System.gc();
        return blurred;
    }

    /**
     * Returns the color at the block's center, clamped into the bitmap. If getPixel throws, it
     * returns 0, which is fully transparent black.
     */
    private static int sampleBlockColor(Bitmap bmp, int left, int top, int w, int h) {
        int x = left + (w / 2);
        int y = top + (h / 2);
        x = Math.min(x, bmp.getWidth() - 1);
        y = Math.min(y, bmp.getHeight() - 1);
        int c = 0;
        try {
            c = bmp.getPixel(x, y);
        } catch (Exception e) {
        }
        return c;
    }

    /**
     * Covers the copy with sz-by-sz squares starting at (0,0), each filled with the color at its
     * center. Squares on the right and bottom edges may run past the bitmap. sz must be positive,
     * because the loops advance by sz.
     */
    public static Bitmap pixelateBitmap(Bitmap bmp, int sz) {
        if (bmp == null || bmp.isRecycled()) {
            return null;
        }
        Bitmap outputBitmap = bmp.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(outputBitmap);
        Paint blockPaint = new Paint();
        blockPaint.setStyle(Paint.Style.FILL);
        int x = 0;
        while (x < bmp.getWidth()) {
            int y = 0;
            while (y < bmp.getHeight()) {
                blockPaint.setColor(sampleBlockColor(bmp, x, y, sz, sz));
                canvas.drawRect(x, y, x + sz, y + sz, blockPaint);
                y += sz;
            }
            x += sz;
        }
        return outputBitmap;
    }

    /**
     * Scales the rectangle about its own center by t. t=1 gives the same box and t=0 collapses it
     * to the center point. For example, (0,0,10,20) with t=0.5 becomes (2.5,5,7.5,15).
     */
    public static RectF lerpRect(RectF a, float t) {
        float it = 1.0f - t;
        return new RectF(((a.centerX() * it) + (a.left * t)), ((a.centerY() * it) + (a.top * t)), ((a.centerX() * it) + (a.right * t)), ((a.centerY() * it) + (a.bottom * t)));
    }

    /**
     * randomInt(100000) returns 1..100000, so keys fall in 151..100150. All of them pass the 150
     * threshold used by removeLowKeys.
     */
    public static int randomKey() {
        return randomInt(100000) + 150;
    }

    private static int randomInt(int max) {
        return (int) (Math.random() * max) + 1;
    }

    /**
     * A scale of 0 is permanently replaced with 1 to avoid dividing by zero. Each rectangle is
     * divided by scale before being shaped. For example, scale 2 maps (100,40,200,140) to
     * (50,20,100,70).
     */
    public Path toPath(ShapeType shapeType) {
        if (this.scale == 0.0f) {
            this.scale = 1.0f;
        }
        Path path = new Path();
        for (int i = 0; i < this.rects.size(); i++) {
            RectF rect = this.rects.valueAt(i);
            path.addPath(shapeType.toPath(new RectF(rect.left / this.scale, rect.top / this.scale, rect.right / this.scale, rect.bottom / this.scale)));
        }
        return path;
    }

    /**
     * Start and end times, end excluded; see inRange.
     */
    int start;
    int end;
    boolean enabled;
    /**
     * Divisor that toPath applies to stored rectangle coordinates. flipVertical also uses it,
     * multiplied by a height.
     */
    float scale;
    /**
     * Rectangles keyed by id. Keys become HandlePath ids and can be passed to getRect, setRect and
     * removeRect.
     */
    SparseArray<RectF> rects;

    /**
     * Copies each non-null rectangle and keeps its key, so the caller's array can change later
     * without affecting this range. end starts at 10000000 until setEnd is called.
     */
    public FaceRange(int start, float scale, SparseArray<RectF> rects) {
        this.scale = 1.0f;
        this.enabled = false;
        this.rects = new SparseArray<>();
        if (rects != null) {
            for (int i = 0; i < rects.size(); i++) {
                RectF r = rects.valueAt(i);
                if (r != null) {
                    this.rects.put(rects.keyAt(i), new RectF(r));
                }
            }
        }
        this.start = start;
        this.end = 10000000;
        this.scale = scale;
    }

    /**
     * Reads fields in the order writeToParcel writes them. Keys are not stored, so the restored
     * rectangles get keys 0, 1, 2, ... in list order.
     */
    protected FaceRange(Parcel in) {
        this.scale = 1.0f;
        this.enabled = false;
        this.rects = new SparseArray<>();
        this.start = in.readInt();
        this.end = in.readInt();
        this.scale = in.readFloat();
        ListUtils.forEach(in.createTypedArrayList(RectF.CREATOR), new ListUtils.Consumer<RectF>() {
            @Override
            public void accept(RectF rect) {
                rects.put(rects.size(), rect);
            }
        });
    }

    /**
     * Returns null for an absent key instead of SparseArray's default.
     */
    public RectF getRect(int index) {
        return this.rects.indexOfKey(index) != -1 ? this.rects.get(index) : null;
    }

    /**
     * Removes every rectangle whose key is below 150. The index only advances when nothing is
     * removed, because removeAt shifts the later entries down.
     */
    public void removeLowKeys() {
        int i = 0;
        while (i < this.rects.size()) {
            if (this.rects.keyAt(i) < 150) {
                this.rects.removeAt(i);
            } else {
                i++;
            }
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Copies the values into the existing RectF in place, so anyone holding that RectF sees the
     * change. Returns false if the key is absent or rect is null.
     */
    public boolean setRect(int key, RectF rect) {
        RectF ref = this.rects.get(key);
        if (rect == null || ref == null) {
            return false;
        }
        ref.set(rect);
        return true;
    }

    /**
     * Stores the given RectF itself rather than a copy, and replaces any rectangle already at that
     * key.
     */
    public int addRect(int nextId, RectF rect) {
        this.rects.put(nextId, rect);
        return nextId;
    }

    /**
     * Returns the live array, so changes through it alter this range.
     */
    public SparseArray<RectF> getRects() {
        return this.rects;
    }

    /**
     * Builds the paths at stored coordinates, without dividing by scale as toPath does. Points are
     * top-left then bottom-right. In HandlePath.hitTest, point 0 becomes the rotate or scale
     * handle and point 1 the remove handle. Rect shapes are marked non-rotatable, so their first
     * handle scales.
     */
    public List<HandlePath> toHandlePaths(ShapeType shapeType) {
        List<HandlePath> result = new ArrayList<>();
        for (int i = 0; i < this.rects.size(); i++) {
            RectF rect = this.rects.valueAt(i);
            HandlePath handlePath = new HandlePath();
            Path shapePath = shapeType.toPath(new RectF(rect.left, rect.top, rect.right, rect.bottom));
            boolean rotatable = true;
            PointF[] corners = new PointF[2];
            corners[0] = new PointF(rect.left, rect.top);
            corners[1] = new PointF(rect.right, rect.bottom);
            handlePath.setShape(shapePath, corners);
            int keyAt = this.rects.keyAt(i);
            if (shapeType == ShapeType.Rect) {
                rotatable = false;
            }
            handlePath.setHandleFlags(keyAt, rotatable);
            result.add(handlePath);
        }
        return result;
    }

    public void removeRect(int i) {
        if (this.rects.indexOfKey(i) != -1) {
            this.rects.delete(i);
        }
    }

    public int getStart() {
        return this.start;
    }

    public void setEnd(int value) {
        this.end = value;
    }

    public int getEnd() {
        return this.end;
    }

    /**
     * Half-open range: time == end is already outside.
     */
    public boolean inRange(int time) {
        return time >= this.start && time < this.end;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Mirrors each rectangle across the height scale*h, truncated to int. For example, scale 2 and
     * h 360 give 720, so top 100 and bottom 200 become 620 and 520. After the flip top is greater
     * than bottom, and CensorShapes then draws the shape clockwise.
     */
    public void flipVertical(int h) {
        int oriHeight = (int) (this.scale * h);
        for (int i = 0; i < this.rects.size(); i++) {
            RectF rect = this.rects.valueAt(i);
            rect.top = oriHeight - rect.top;
            rect.bottom = oriHeight - rect.bottom;
        }
    }

    public int size() {
        return this.rects.size();
    }

    /**
     * The write order must match the Parcel constructor. Only the rectangle values are written,
     * not their keys.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.start);
        dest.writeInt(this.end);
        dest.writeFloat(this.scale);
        List<RectF> rectFS = new ArrayList<>();
        for (int i = 0; i < this.rects.size(); i++) {
            rectFS.add(this.rects.valueAt(i));
        }
        dest.writeTypedList(rectFS);
    }
}
