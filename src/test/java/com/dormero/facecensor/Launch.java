package com.dormero.facecensor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app in its host, Robolectric, and writes a picture of the window to
 * target/launch.png. Run alone: mvn -q test -Dtest=Launch [-Dlaunch.activity=SplashActivity|
 * VideoActivity|StartActivity] [-Dlaunch.file=picture or video]. It does the host's part only:
 * the user grants storage and camera, the file is handed on as the intent's data, and the face
 * detector finds the red discs in a picture (Robolectric's finds nothing).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.FaceShadow.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        Class<?> type = Class.forName("com.dormero.facecensor." + System.getProperty("launch.activity", "StartActivity"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        String file = System.getProperty("launch.file");
        if (file != null) {
            boolean video = file.matches("(?i).*\\.(mp4|3gp|mkv|webm)$");
            intent.setAction(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(file).getAbsoluteFile()), video ? "video/mp4" : "image/jpeg");
        }
        Activity activity = (Activity) Robolectric.buildActivity((Class<Activity>) type, intent).setup().get();
        // Two seconds of the app's time, while its background work runs.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/launch.png (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
