package com.dormero.facecensor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.FaceDetector;
import android.os.Environment;
import android.os.Looper;

import androidx.core.content.FileProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** What the device does for the app in these tests. */
public class Host {

    /**
     * Puts the Pictures and Movies folders under the external storage, as on a device, and drops
     * the file provider's roots of the previous test.
     */
    static void prepareStorage() {
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** Runs the main looper, while background work goes on, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * The platform face detector: it reports the faces a test placed, each as its eye midpoint and
     * eye distance in fractions of the picture's width and height.
     */
    @Implements(FaceDetector.class)
    public static class FaceShadow {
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
}
