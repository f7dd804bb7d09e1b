package com.dormero.facecensor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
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
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * The platform face detector: it finds the faces a test placed, each a red disc, side by side.
     * A face's eye midpoint is its disc's centre, and its eye distance the disc's width.
     */
    @Implements(FaceDetector.class)
    public static class FaceShadow {
        @RealObject
        FaceDetector detector;

        static boolean red(int color) {
            return Color.red(color) > 200 && Color.green(color) < 80 && Color.blue(color) < 80;
        }

        @Implementation
        protected int findFaces(Bitmap bitmap, FaceDetector.Face[] found) throws InterruptedException {
            Thread.sleep(20);
            int count = 0;
            int left = -1, top = Integer.MAX_VALUE, bottom = -1;
            for (int x = 0; x <= bitmap.getWidth() && count < found.length; x++) {
                boolean any = false;
                for (int y = 0; x < bitmap.getWidth() && y < bitmap.getHeight(); y++)
                    if (red(bitmap.getPixel(x, y))) {
                        any = true;
                        top = Math.min(top, y);
                        bottom = Math.max(bottom, y);
                    }
                if (any && left < 0) {
                    left = x;
                } else if (!any && left >= 0) {
                    FaceDetector.Face face = ReflectionHelpers.callConstructor(FaceDetector.Face.class,
                            ClassParameter.from(FaceDetector.class, detector));
                    ReflectionHelpers.setField(face, "mMidPointX", (left + x) / 2f);
                    ReflectionHelpers.setField(face, "mMidPointY", (top + bottom + 1) / 2f);
                    ReflectionHelpers.setField(face, "mEyesDist", (float) (x - left));
                    ReflectionHelpers.setField(face, "mConfidence", 0.9f);
                    found[count++] = face;
                    left = -1;
                    top = Integer.MAX_VALUE;
                    bottom = -1;
                }
            }
            return count;
        }
    }
}
