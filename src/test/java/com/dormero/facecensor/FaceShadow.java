package com.dormero.facecensor;

import android.graphics.Bitmap;
import android.media.FaceDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's face detector: it reports the faces a test placed, each as its eye midpoint and eye
 * distance in fractions of the picture's width and height.
 */
@Implements(FaceDetector.class)
public class FaceShadow {
    public static final List<float[]> faces = new ArrayList<>();

    @RealObject
    FaceDetector detector;

    @Implementation
    protected int findFaces(Bitmap bitmap, FaceDetector.Face[] found) {
        int count = Math.min(faces.size(), found.length);
        for (int i = 0; i < count; i++) {
            float[] face = faces.get(i);
            FaceDetector.Face f = ReflectionHelpers.callConstructor(FaceDetector.Face.class,
                    ClassParameter.from(FaceDetector.class, detector));
            ReflectionHelpers.setField(f, "mMidPointX", face[0] * bitmap.getWidth());
            ReflectionHelpers.setField(f, "mMidPointY", face[1] * bitmap.getHeight());
            ReflectionHelpers.setField(f, "mEyesDist", face[2] * bitmap.getWidth());
            ReflectionHelpers.setField(f, "mConfidence", 0.9f);
            found[i] = f;
        }
        return count;
    }
}
