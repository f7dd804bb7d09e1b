/*
 * Robolectric tests for ConversionService, the video export. feedClip registers a fake clip with
 * Robolectric's media shadows: five planar YUV420 checkerboard frames plus audio under the source
 * "clip", audio alone under "sound", and video codecs that copy their input to their output.
 * convert starts the service with the same extras the encode button sends, then waits until it
 * either starts an activity or posts a failure notification. The tests then check the output file
 * byte by byte, the orientation that MuxerShadow recorded, the notifications and whether the
 * service stopped itself too early.
 */
package com.dormero.facecensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Environment;
import android.util.SparseArray;

import com.dormero.facecensor.imaging.FileUris;
import com.dormero.facecensor.video.model.CensorShapes;
import com.dormero.facecensor.video.model.FaceRange;
import com.dormero.facecensor.video.utils.ConversionService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExportTest.MuxerShadow.class)
public class ExportTest {
    /**
     * Each frame holds 64 * 48 = 3072 luma bytes plus two chroma planes of 768, 4608 bytes in all.
     */
    static final int W = 64, H = 48, FRAME = W * H * 3 / 2, FRAMES = 5;
    /**
     * Filled with 0..99 in feedClip and expected back unchanged at the end of the output.
     */
    static final byte[] AUDIO = new byte[100];
    final Application app = RuntimeEnvironment.getApplication();
    File input;
    /**
     * Volatile because a second thread reads it while convert is still waiting.
     */
    volatile ConversionService service;

    /** The host's muxer, which also keeps the orientation hint it was given. */
    @Implements(MediaMuxer.class)
    public static class MuxerShadow extends ShadowMediaMuxer {
        /**
         * Static and -1 until a muxer receives a hint; it is read after the service ends.
         */
        static int hint = -1;

        @Implementation
        protected static void nativeSetOrientationHint(long nativeObject, int degrees) {
            hint = degrees;
        }
    }

    /** Planar YUV420 frames of a 4 px checkerboard in luma, with neutral chroma. */
    static byte[] frames() {
        byte[] data = new byte[FRAME * FRAMES];
        // Sets every byte, chroma included, to 128, the neutral chroma value; the loop below
        // overwrites only the luma plane.
        Arrays.fill(data, (byte) 128);
        for (int f = 0; f < FRAMES; f++)
            for (int y = 0; y < H; y++)
                for (int x = 0; x < W; x++)
                    data[f * FRAME + y * W + x] = (byte) (((x / 4 + y / 4) % 2 == 0) ? 16 : 235);
        return data;
    }

    /** Every file read here is a clip of 5 frames at 10 fps and a short audio track. */
    @Before
    public void feedClip() throws Exception {
        Host.prepareStorage();
        for (int i = 0; i < AUDIO.length; i++)
            AUDIO[i] = (byte) i;
        // Any file descriptor the service opens reads the source "clip", whatever file it names;
        // aFileWithoutVideoFails points this at "sound" instead.
        DataSource.setFileDescriptorTransform((fd, offset) -> "clip");
        DataSource clip = DataSource.toDataSource("clip");
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", W, H);
        video.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
        video.setInteger(MediaFormat.KEY_FRAME_RATE, 10);
        // Five frames of 100000 microseconds each at 10 fps, 0.5 s in all.
        video.setLong(MediaFormat.KEY_DURATION, FRAMES * 100000L);
        ShadowMediaExtractor.addTrack(clip, video, frames());
        MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1);
        // The same audio goes into the clip as its second track.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("clip"), audio, AUDIO);
        // A source with audio only, used to see the service fail without video.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("sound"), audio, AUDIO);
        // Input and output buffers are one frame long, and the callback copies input to output, so
        // any changed byte in the output comes from the censoring.
        ShadowMediaCodec.CodecConfig passThrough = new ShadowMediaCodec.CodecConfig(FRAME, FRAME, (in, out) -> out.put(in));
        ShadowMediaCodec.addDecoder("video/avc", passThrough);
        ShadowMediaCodec.addEncoder("video/avc", passThrough);
        // An empty file that only needs to exist; its content comes from the data source.
        input = new File(app.getExternalCacheDir(), "clip.mp4");
        input.createNewFile();
    }

    Notification failure() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only a notification titled with the fail string counts; any other notification is
        // ignored.
        for (Notification n : shadowOf(manager).getAllNotifications())
            if (app.getString(R.string.fail).equals(n.extras.getString(Notification.EXTRA_TITLE)))
                return n;
        return null;
    }

    /** Runs ConversionService as the encode button starts it, until it has ended. */
    File convert(CensorShapes.CensorStyle style, FaceRange... ranges) throws Exception {
        // One output per style, in the public Movies folder's FaceCensorAuto directory.
        File output = new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "FaceCensorAuto"), style + ".mp4");
        output.getParentFile().mkdirs();
        Intent intent = new Intent(app, ConversionService.class).setData(Uri.fromFile(input))
                .putExtra("com.videoapp.encode.OUT_PATH", output.getPath())
                .putParcelableArrayListExtra("com.videoapp.encode.FACES", new ArrayList<>(Arrays.asList(ranges)))
                .putExtra("com.videoapp.encode.ROTATION", 90)
                .putExtra("com.videoapp.encode.FACE_TYPE", CensorShapes.ShapeType.Rect)
                .putExtra("com.videoapp.encode.FACE_MODE", style)
                .putExtra("com.videoapp.encode.OUTPUT", FileUris.getFileUri(app, output));
        // Runs create and then onStartCommand with flags 0 and start id 1.
        service = Robolectric.buildService(ConversionService.class, intent).create().startCommand(0, 1).get();
        // Peeks without consuming, so the started activity is still there for the test to read.
        Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null || failure() != null);
        return output;
    }

    static int luma(byte[] video, int frame, int x, int y) {
        // The luma byte read as unsigned, 0..255.
        return video[frame * FRAME + y * W + x] & 0xff;
    }

    @Test
    public void theRangesAreCensoredInTheirTimeAndTheRestIsCopied() throws Exception {
        byte[] source = frames();
        SparseArray<RectF> face = new SparseArray<>();
        face.put(0, new RectF(20, 20, 60, 60));
        for (CensorShapes.CensorStyle style : CensorShapes.CensorStyle.values()) {
            // Frames 1 and 2 get the face, and the second range, with no faces, ends censoring
            // before frame 3.
            File output = convert(style, new FaceRange(100, 2f, face), new FaceRange(300, 2f, null));
            assertNull(failure());
            // Consumes the started activity, so the next style's convert waits for a new one
            // instead of seeing this one.
            Intent view = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(FileUris.getFileUri(app, output), view.getData());
            assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(output.getPath()));
            assertEquals(90, MuxerShadow.hint);

            byte[] written = Files.readAllBytes(output.toPath());
            // The checks treat the file as the five video frames followed by the audio bytes.
            assertEquals(FRAMES * FRAME + AUDIO.length, written.length);
            assertArrayEquals(AUDIO, Arrays.copyOfRange(written, FRAMES * FRAME, written.length));
            // Frames outside the ranges come out byte for byte as they went in.
            for (int f : new int[]{0, 3, 4})
                assertArrayEquals(Arrays.copyOfRange(source, f * FRAME, (f + 1) * FRAME), Arrays.copyOfRange(written, f * FRAME, (f + 1) * FRAME));
            for (int f : new int[]{1, 2}) {
                // Pixels away from the face stay within 2 of the source.
                assertEquals(luma(source, f, 50, 40), luma(written, f, 50, 40), 2);
                assertEquals(luma(source, f, 5, 5), luma(written, f, 5, 5), 2);
                int changed = 0;
                // Over this 16 by 16 block, 256 pixels, more than 60 must change by over 30 for
                // every style.
                for (int y = 12; y < 28; y++)
                    for (int x = 12; x < 28; x++)
                        if (Math.abs(luma(source, f, x, y) - luma(written, f, x, y)) > 30)
                            changed++;
                assertTrue(style + " frame " + f, changed > 60);
                if (style == CensorShapes.CensorStyle.FILL)
                    assertEquals(0, luma(written, f, 20, 20), 2);
            }
        }
    }

    @Test
    public void theServiceRunsUntilTheConversionEnds() throws Exception {
        CountDownLatch decoding = new CountDownLatch(1), hold = new CountDownLatch(1);
        // The decoder signals its first frame and then blocks until the checking thread releases
        // it.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(FRAME, FRAME, (in, out) -> {
            decoding.countDown();
            try {
                hold.await(1, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            out.put(in);
        }));
        // Starts true, so the test fails if the thread never gets to record anything.
        boolean[] stoppedWhileConverting = {true};
        // Waits until decoding has begun and a further 200 ms have passed, then records whether
        // the service had already stopped itself while still converting.
        new Thread(() -> {
            try {
                decoding.await(1, TimeUnit.MINUTES);
                Thread.sleep(200);
                stoppedWhileConverting[0] = shadowOf(service).isStoppedBySelf();
            } catch (InterruptedException ignored) {
            }
            // Released even after an interrupt, so the conversion never hangs.
            hold.countDown();
        }).start();
        convert(CensorShapes.CensorStyle.FILL);
        assertNull(failure());
        assertFalse(stoppedWhileConverting[0]);
    }

    @Test
    public void aFileWithoutVideoFails() throws Exception {
        // Every descriptor now reads the audio-only source.
        DataSource.setFileDescriptorTransform((fd, offset) -> "sound");
        convert(CensorShapes.CensorStyle.FILL);
        assertTrue(failure() != null);
        // A failed export starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aFailingCodecFails() throws Exception {
        // The first decoded frame throws, so the service must report a failure instead of opening
        // a result.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(FRAME, FRAME, (in, out) -> {
            throw new IllegalStateException("decoder broke");
        }));
        convert(CensorShapes.CensorStyle.BLUR);
        assertTrue(failure() != null);
        assertFalse(shadowOf(app).peekNextStartedActivity() != null);
    }
}
