/*
 * Runs video conversions one intent at a time on the IntentService worker thread. onCreate sets up
 * a NotificationHelper and, on Android O and newer, enters the foreground at once. convertIntent
 * reads the conversion settings from intent extras, opens the input uri, enters the foreground if
 * that has not happened yet, and runs VideoConverter synchronously. On success the output path
 * goes to the media scanner and a prepared view intent for the output uri is sent; any exception
 * becomes a failure notification.
 */
package com.dormero.facecensor.video.utils;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.dormero.facecensor.video.model.CensorShapes;

import java.io.IOException;
import java.util.List;

public class ConversionService extends IntentService {
    /**
     * Guards startForeground so it is called once per service instance, whether from onCreate or
     * the first intent.
     */
    private boolean foregroundStarted = false;

    NotificationHelper notifier;

    public ConversionService() {

        super(ConversionService.class.getName());
    }

    private void convertIntent(Intent intent) {
        // Every extra is read before the try; rotation falls back to 0 when absent, and the others
        // are null when absent.
        final String path = intent.getStringExtra("com.videoapp.encode.OUT_PATH");
        Uri uri = intent.getData();
        final List faces = intent.getParcelableArrayListExtra("com.videoapp.encode.FACES");
        final int rotation = intent.getIntExtra("com.videoapp.encode.ROTATION", 0);
        final CensorShapes.ShapeType faceType = (CensorShapes.ShapeType) intent.getSerializableExtra("com.videoapp.encode.FACE_TYPE");
        final CensorShapes.CensorStyle faceMode = (CensorShapes.CensorStyle) intent.getSerializableExtra("com.videoapp.encode.FACE_MODE");

        try {
            // Any failure opening the input, or building the result intent, ends the call with the
            // failure notification.
            final ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(uri, "r");
            // A null descriptor ends the call silently, with no conversion and no failure
            // notification.
            if (descriptor != null) {
                final Uri outputFile = intent.getParcelableExtra("com.videoapp.encode.OUTPUT");
                // Request code 0 with FLAG_UPDATE_CURRENT makes each conversion reuse the same
                // PendingIntent and replace its data with the newest output uri; the read grant
                // lets the opened viewer read that uri.
                final PendingIntent resultPending = PendingIntent.getActivity(this, 0, new Intent(Intent.ACTION_VIEW, outputFile)
                        .setDataAndType(outputFile, "video/*")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), PendingIntent.FLAG_UPDATE_CURRENT);
                if (!foregroundStarted) {
                    foregroundStarted = true;
                    startForeground(notifier.getNotificationId(), notifier.buildProgressNotification());
                }
                // Conversion runs on the service's worker thread, so onHandleIntent returns only
                // when it is done and the service stops after its last intent; the descriptor is
                // closed after convert returns.
                VideoConverter converter = new VideoConverter(notifier, faceType, faceMode);
                boolean isConverted = converter.convert(descriptor.getFileDescriptor(), path, rotation, faces);
                closeDescriptor(descriptor);
                if (isConverted) {
                    // Scanning makes the new file visible to media apps; the callback only logs.
                    MediaScannerConnection.scanFile(getApplicationContext(), new String[]{path}, null, new MediaScannerConnection.OnScanCompletedListener() {

                        public void onScanCompleted(String path, Uri uri) {
                            Log.d("MediaScannerConnection", "done");
                        }
                    });

                    try {
                        // Sending starts the activity that views the output video.
                        resultPending.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            // showFailure cancels the progress notification along with the app's other
            // notifications, then posts the failure with the exception's message.
            notifier.showFailure(e.getMessage(), e.toString());
        }
    }

    private static void closeDescriptor(ParcelFileDescriptor parcelFileDescriptor) {
        if (parcelFileDescriptor != null && parcelFileDescriptor.getFileDescriptor() != null) {
            // A descriptor that is already invalid is skipped instead of closed.
            if (!parcelFileDescriptor.getFileDescriptor().valid()) {
                return;
            }
            try {
                parcelFileDescriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        notifier = new NotificationHelper(this, null);
        // Android O and newer require the service to enter the foreground right away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            foregroundStarted = true;
            startForeground(notifier.getNotificationId(), notifier.buildProgressNotification());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        convertIntent(intent);
    }

}
