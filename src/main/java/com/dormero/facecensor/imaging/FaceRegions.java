/*
 * Finds faces in a bitmap with one of two detectors and returns them as rectangles in the bitmap's
 * pixel coordinates. detectFaceRectsGms runs the Play services vision detector on a half-size copy
 * and returns the span between the two eyes, scaled back up. detectFaceRects uses the platform
 * detector and builds a wider box around the eye midpoint. Each call builds its own detector and
 * returns an empty array when nothing qualifies.
 */
package com.dormero.facecensor.imaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.Landmark;

import java.util.ArrayList;
import java.util.List;

public class FaceRegions {

    public static RectF[] detectFaceRectsGms(Context ctx, Bitmap bitmap) {
        List<RectF> rects = new ArrayList<>();
        FaceDetector faceDetector =
                new FaceDetector.Builder(ctx)
                        .setTrackingEnabled(false)
                        .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                        .setMode(FaceDetector.ACCURATE_MODE)
                        .build();
        // Check if the Vision API is operational
        if (faceDetector.isOperational()) {
            PointF leftEye, rightEye;
            final int f = 2;
            // Detection runs on a copy halved in each dimension, so landmark positions are
            // multiplied by f = 2 to map back to the input bitmap.
            Bitmap halfBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / f, bitmap.getHeight() / f, false);
            SparseArray<Face> faces = faceDetector.detect(new Frame.Builder().setBitmap(halfBitmap).build());
            for (int i = 0; i < faces.size(); i++) {
                // Both eyes start at (0, 0). A missing eye landmark keeps that value, and the
                // zero-product test below then drops the face.
                leftEye = rightEye = new PointF();
                Face face = faces.valueAt(i);
                for (Landmark landmark : face.getLandmarks()) {
                    switch (landmark.getType()) {
                        case Landmark.LEFT_EYE:
                            leftEye = landmark.getPosition();
                            break;
                        case Landmark.RIGHT_EYE:
                            rightEye = landmark.getPosition();
                            break;
                    }
                }
                // The product is zero when any eye coordinate is exactly 0. The eyes must also be
                // more than 10 px apart horizontally at half scale, which is over 20 px in the
                // full bitmap.
                if (leftEye.x * rightEye.x * leftEye.y * rightEye.y != 0)
                    if (Math.abs(rightEye.x - leftEye.x) > 10) {

                        // Orders the corners so that the left edge comes from the eye with the
                        // smaller x.
                        RectF rect = leftEye.x < rightEye.x ?
                                new RectF(leftEye.x * f, leftEye.y * f, rightEye.x * f, rightEye.y * f) :
                                new RectF(rightEye.x * f, rightEye.y * f, leftEye.x * f, leftEye.y * f);
                        rects.add(rect);
                    }
            }
            // The detector is released whether or not it was operational.
            halfBitmap.recycle();
            System.gc();
        }
        faceDetector.release();

        return rects.toArray(new RectF[rects.size()]);
    }



    public static RectF[] detectFaceRects(Bitmap src){
        // The platform detector works only on RGB_565 bitmaps, hence the copy.
        final Bitmap bitmap = src.copy(Bitmap.Config.RGB_565, true);
        final android.media.FaceDetector detector = new android.media.FaceDetector(
                bitmap.getWidth(), bitmap.getHeight(), MAX_FACES);
        final android.media.FaceDetector.Face[] faces = new android.media.FaceDetector.Face[MAX_FACES];
        final int count = detector.findFaces(bitmap, faces);
        List<RectF> rects = new ArrayList<>();
        if (count > 0) {
            RectF faceRegion;
            PointF midPoint;
            float eyeDistance;
            // Scans every slot rather than just count entries, skipping unfilled ones.
            for (int i = 0; i < MAX_FACES; ++i) {
                if (faces[i] == null) {
                    continue;
                }
                midPoint = new PointF();
                faces[i].getMidPoint(midPoint);
                eyeDistance = faces[i].eyesDistance();
                float confidence = faces[i].confidence();
                faces[i].pose(1);
                // The box around the eye midpoint reaches 1.2 eye distances to each side, 0.55
                // above and 1.85 below. An eye distance of 40 gives a 96x96 box, which passes the
                // 55x55 area minimum (9216 > 3025).
                final float l = (1.2f) * eyeDistance;
                faceRegion = new RectF(midPoint.x - l,
                        midPoint.y - (0.55f) * eyeDistance,
                        midPoint.x + l,
                        midPoint.y + eyeDistance * 1.85f);

                if (confidence > 0.3 && faceRegion.height() * faceRegion.width() > 55 * 55){
                    rects.add(faceRegion);
                }
            }
        }

        return rects.toArray(new RectF[rects.size()]);
    }

    private static final int MAX_FACES = 10;
}
