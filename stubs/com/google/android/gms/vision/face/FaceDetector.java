// Stand-in for the vision library (com.google.android.gms:play-services-vision), which no
// registry here serves. It hands the frame to the platform's android.media.FaceDetector and
// reports each face with its two eyes, half the eye distance left and right of the midpoint.
package com.google.android.gms.vision.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

import java.util.Arrays;

public class FaceDetector {
    public static final int ALL_LANDMARKS = 1;
    public static final int ACCURATE_MODE = 1;

    private static final int MAX_FACES = 10;

    // The platform's detector for the size of the last frame.
    private android.media.FaceDetector platform;
    private int platformWidth;
    private int platformHeight;

    private FaceDetector() {
    }

    /**
     * The platform's detector is part of every device, so the stand-in always works.
     */
    public boolean isOperational() {
        return true;
    }

    public SparseArray<Face> detect(Frame frame) {
        SparseArray<Face> result = new SparseArray<>();
        Bitmap source = frame.getBitmap();
        // The platform detector takes RGB_565 bitmaps of even width only.
        int width = source.getWidth() & ~1;
        if (width == 0 || source.getHeight() == 0)
            return result;
        Bitmap bitmap = Bitmap.createBitmap(source, 0, 0, width, source.getHeight()).copy(Bitmap.Config.RGB_565, false);
        android.media.FaceDetector.Face[] faces = new android.media.FaceDetector.Face[MAX_FACES];
        if (platform == null || platformWidth != width || platformHeight != bitmap.getHeight()) {
            platform = new android.media.FaceDetector(width, bitmap.getHeight(), MAX_FACES);
            platformWidth = width;
            platformHeight = bitmap.getHeight();
        }
        int count = platform.findFaces(bitmap, faces);
        for (int i = 0; i < count; i++) {
            PointF mid = new PointF();
            faces[i].getMidPoint(mid);
            float half = faces[i].eyesDistance() / 2f;
            result.put(i, new Face(Arrays.asList(
                    new Landmark(new PointF(mid.x - half, mid.y), Landmark.LEFT_EYE),
                    new Landmark(new PointF(mid.x + half, mid.y), Landmark.RIGHT_EYE))));
        }
        bitmap.recycle();
        return result;
    }

    public void release() {
        platform = null;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder setTrackingEnabled(boolean enabled) {
            return this;
        }

        public Builder setLandmarkType(int type) {
            return this;
        }

        public Builder setMode(int mode) {
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector();
        }
    }
}
