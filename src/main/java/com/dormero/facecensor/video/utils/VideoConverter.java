/*
 * Re-encodes a video so that its faces are covered. convert runs one loop that feeds the
 * extractor's video samples to a decoder, censors each decoded frame whose time a face range
 * covers, and queues it to an H.264 encoder started only once the decoder reports its output
 * format. drainEncoder moves encoded samples into the MP4 muxer, which it starts on the encoder's
 * first format. After the encoder signals end of stream, the audio samples are copied into the
 * same muxer. The encoder, muxer, track indexes and done flag are fields shared by convert,
 * queueEncoder and drainEncoder, so an instance serves one conversion at a time.
 */
package com.dormero.facecensor.video.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.dormero.facecensor.video.model.CensorShapes;
import com.dormero.facecensor.video.model.FaceRange;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Writes a censored copy of a video as MP4. The video track is decoded to YUV420 buffers, each
 * frame that a face range covers gets the range's shapes drawn on it in the chosen style, and the
 * frames are encoded to H.264 again; an audio track is copied unchanged.
 */
public class VideoConverter {
    /**
     * Each dequeue waits up to 10 ms before giving up for this pass.
     */
    private static final long TIMEOUT_US = 10000;
    private static final String OUTPUT_MIME = "video/avc";

    /**
     * Receives progress, completion and failure reports.
     */
    private final NotificationHelper notifier;
    private final CensorShapes.ShapeType shapeType;
    private final CensorShapes.CensorStyle style;

    private MediaCodec encoder;
    private MediaMuxer muxer;
    private final MediaCodec.BufferInfo encoderInfo = new MediaCodec.BufferInfo();
    /**
     * Muxer track indexes, set when the encoder first reports its format; audioTrack stays -1
     * without an audio track.
     */
    private int videoTrack = -1;
    private int audioTrack = -1;
    /**
     * The source's audio track format, kept so drainEncoder can add it to the muxer before
     * starting it.
     */
    private MediaFormat audioFormat;
    /**
     * Set by drainEncoder on the encoder's end-of-stream buffer; ends the loop in convert.
     */
    private boolean encoderDone;

    public VideoConverter(NotificationHelper notifier, CensorShapes.ShapeType shapeType, CensorShapes.CensorStyle style) {
        this.notifier = notifier;
        this.shapeType = shapeType;
        this.style = style;
    }

    /**
     * faces are the FaceRanges sorted by start; each one ends where the next one starts. Returns
     * false, after showing the failure, when anything goes wrong.
     */
    public boolean convert(FileDescriptor in, String outPath, int rotation, List faces) {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        try {
            // Every element must be a FaceRange; any other type fails at its first use and lands
            // in the catch below.
            List<FaceRange> ranges = (List<FaceRange>) faces;
            // Chains the ranges so range i ends at range i+1's start: starts 0, 1500 and 4000 give
            // ends 1500 and 4000, and the last range keeps its own end.
            for (int i = 0; i + 1 < ranges.size(); i++)
                ranges.get(i).setEnd(ranges.get(i + 1).getStart());

            extractor.setDataSource(in);
            int videoIndex = -1;
            int audioIndex = -1;
            // Only the first video and the first audio track are used; further tracks are left out
            // of the output.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("video/") && videoIndex < 0)
                    videoIndex = i;
                else if (mime.startsWith("audio/") && audioIndex < 0)
                    audioIndex = i;
            }
            // Thrown so the catch reports it like any other failure.
            if (videoIndex < 0)
                throw new IOException("The file has no video track");
            MediaFormat inputFormat = extractor.getTrackFormat(videoIndex);
            int width = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
            int height = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);
            // A missing frame rate defaults to 30; a missing duration leaves 0, which turns
            // progress updates off.
            int frameRate = inputFormat.containsKey(MediaFormat.KEY_FRAME_RATE) ? inputFormat.getInteger(MediaFormat.KEY_FRAME_RATE) : 30;
            long durationUs = inputFormat.containsKey(MediaFormat.KEY_DURATION) ? inputFormat.getLong(MediaFormat.KEY_DURATION) : 0;
            if (audioIndex >= 0)
                audioFormat = extractor.getTrackFormat(audioIndex);

            muxer = new MediaMuxer(outPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // The rotation is stored as a hint in the MP4, not applied to the pixels.
            muxer.setOrientationHint(rotation);
            // Only the video track is selected for the main loop; audio is read in a second pass.
            extractor.selectTrack(videoIndex);
            decoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
            // No surface: decoded frames come back as byte buffers, which is what lets them be
            // edited here.
            decoder.configure(inputFormat, null, null, 0);
            decoder.start();

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            boolean decoderDone = false;
            // Assumed layout until the decoder reports its real format: planar, with no row or
            // slice padding.
            int colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
            int stride = width;
            int sliceHeight = height;
            long lastTimeUs = -1;
            encoderDone = false;
            // Each pass feeds at most one input sample, takes at most one decoded frame, then
            // drains the encoder, until the encoder reports end of stream.
            while (!encoderDone) {
                if (!inputDone) {
                    int index = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        int size = extractor.readSampleData(decoder.getInputBuffer(index), 0);
                        if (size < 0) {
                            // An empty buffer flagged end of stream tells the decoder the input is
                            // exhausted.
                            decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                if (!decoderDone) {
                    int index = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                    if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat format = decoder.getOutputFormat();
                        // The encoder is configured with this same color format, so frames keep
                        // the decoder's planar or semi-planar family; stride and slice height
                        // describe the decoder's padded rows.
                        colorFormat = format.getInteger(MediaFormat.KEY_COLOR_FORMAT);
                        stride = format.containsKey(MediaFormat.KEY_STRIDE) ? format.getInteger(MediaFormat.KEY_STRIDE) : width;
                        sliceHeight = format.containsKey(MediaFormat.KEY_SLICE_HEIGHT) ? format.getInteger(MediaFormat.KEY_SLICE_HEIGHT) : height;
                        // The encoder exists only from this point; earlier passes skip
                        // drainEncoder.
                        startEncoder(width, height, frameRate, colorFormat);
                    } else if (index >= 0) {
                        if (info.size > 0) {
                            // A decoder gives presentation times in order; a time that doesn't
                            // advance is taken as the next frame at the track's frame rate.
                            long timeUs = info.presentationTimeUs > lastTimeUs ? info.presentationTimeUs : lastTimeUs + 1000000L / frameRate;
                            // At 30 fps a repeated time of 100000 becomes 133333, adding 1000000 /
                            // 30 truncated to 33333.
                            lastTimeUs = timeUs;
                            ByteBuffer output = decoder.getOutputBuffer(index);
                            output.position(info.offset);
                            output.limit(info.offset + info.size);
                            byte[] frame = new byte[info.size];
                            output.get(frame);
                            // Range lookup uses the time in whole milliseconds, e.g. 133333 us
                            // becomes 133.
                            FaceRange range = findRange(ranges, (int) (timeUs / 1000));
                            // Frames without a range go to the encoder as they are, when their
                            // layout is already compact.
                            if (range != null || stride != width || sliceHeight != height)
                                frame = censorFrame(frame, range, width, height, stride, sliceHeight, isPlanar(colorFormat));
                            // Queued with the adjusted time, so the times given to the encoder
                            // strictly increase.
                            queueEncoder(frame, timeUs, 0);
                            // Progress is in milliseconds of the video track, e.g. 5000 of 20000.
                            if (durationUs > 0)
                                notifier.updateProgress((int) (timeUs / 1000), (int) (durationUs / 1000), false);
                        }
                        // The frame was copied out above, so the decoder buffer can go back at
                        // once.
                        decoder.releaseOutputBuffer(index, false);
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            decoderDone = true;
                            // The encoder gets an empty end-of-stream input just after the last
                            // frame's time; the loop then runs until drainEncoder sees it come
                            // out.
                            queueEncoder(new byte[0], lastTimeUs + 1, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        }
                    }
                }
                if (encoder != null)
                    drainEncoder();
            }

            // audioTrack is set only once drainEncoder has added the audio format, so a file
            // without audio skips this copy.
            if (audioTrack >= 0) {
                extractor.unselectTrack(videoIndex);
                extractor.selectTrack(audioIndex);
                // Restarts from the beginning, since the video pass moved the extractor to the
                // end.
                extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                // One sample must fit; without a declared maximum 256 KiB is used.
                ByteBuffer buffer = ByteBuffer.allocate(audioFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                        ? audioFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 256 * 1024);
                MediaCodec.BufferInfo audioInfo = new MediaCodec.BufferInfo();
                while (true) {
                    buffer.clear();
                    int size = extractor.readSampleData(buffer, 0);
                    if (size < 0)
                        break;
                    buffer.position(0);
                    buffer.limit(size);
                    // Samples go out with their original times and sync flags, unchanged.
                    audioInfo.set(0, size, extractor.getSampleTime(), extractor.getSampleFlags());
                    muxer.writeSampleData(audioTrack, buffer, audioInfo);
                    extractor.advance();
                }
            }
            // Finishes the MP4; progress notifications are cleared only on success.
            muxer.stop();
            notifier.cancelAll();
            return true;
        } catch (Exception e) {
            // Any failure, including the missing-track IOException, is shown and reported as
            // false.
            notifier.showFailure(e.getMessage(), e.toString());
            return false;
        } finally {
            // Releases run on success and failure alike; decoder, encoder and muxer may still be
            // null if setup failed early.
            extractor.release();
            if (decoder != null)
                decoder.release();
            if (encoder != null)
                encoder.release();
            if (muxer != null) {
                try {
                    // Releasing a started muxer stops it, which fails when nothing was written.
                    muxer.release();
                } catch (IllegalStateException ignore) {
                }
            }
        }
    }

    /**
     * Bit rate is 5 bits per pixel per second, e.g. 1280x720 gives 4,608,000; a key frame is asked
     * for every second.
     */
    private void startEncoder(int width, int height, int frameRate, int colorFormat) throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(OUTPUT_MIME, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 5);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        encoder = MediaCodec.createEncoderByType(OUTPUT_MIME);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
    }

    /**
     * Blocks until the whole frame is queued; the frame must fit in one encoder input buffer.
     */
    private void queueEncoder(byte[] frame, long timeUs, int flags) {
        while (true) {
            int index = encoder.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                encoder.getInputBuffer(index).put(frame);
                encoder.queueInputBuffer(index, 0, frame.length, timeUs, flags);
                return;
            }
            // Input buffers come free as the encoder's output is taken.
            drainEncoder();
        }
    }

    /**
     * Takes what the encoder has ready. The muxer starts with the encoder's output format.
     */
    private void drainEncoder() {
        while (true) {
            int index = encoder.dequeueOutputBuffer(encoderInfo, TIMEOUT_US);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Happens once, before any sample: the muxer can only start after all tracks are
                // added, so the audio track is added here too.
                videoTrack = muxer.addTrack(encoder.getOutputFormat());
                if (audioFormat != null)
                    audioTrack = muxer.addTrack(audioFormat);
                muxer.start();
            } else if (index >= 0) {
                // Codec config buffers are not written as samples; the muxer gets that data from
                // the track format.
                if (encoderInfo.size > 0 && (encoderInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    ByteBuffer output = encoder.getOutputBuffer(index);
                    output.position(encoderInfo.offset);
                    output.limit(encoderInfo.offset + encoderInfo.size);
                    muxer.writeSampleData(videoTrack, output, encoderInfo);
                }
                encoder.releaseOutputBuffer(index, false);
                if ((encoderInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    encoderDone = true;
                    return;
                }
            } else {
                // Any other negative index, such as a timeout, ends this drain so the main loop
                // can feed more input.
                return;
            }
        }
    }

    /**
     * The first range whose inRange accepts the time wins; null when none does.
     */
    static FaceRange findRange(List<FaceRange> ranges, int timeMs) {
        for (FaceRange range : ranges)
            if (range.inRange(timeMs))
                return range;
        return null;
    }

    /**
     * Every other color format is treated as semi-planar.
     */
    static boolean isPlanar(int colorFormat) {
        return colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
                || colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar;
    }

    /**
     * Draws the range's shapes, in video pixels, on the frame (none for a null range) and returns
     * the frame as compact YUV420 of the same layout.
     */
    byte[] censorFrame(byte[] yuv, FaceRange range, int width, int height, int stride, int sliceHeight, boolean planar) {
        // Converts the decoder's padded layout to tightly packed pixels first.
        int[] argb = new int[width * height];
        yuvToArgb(yuv, argb, width, height, stride, sliceHeight, planar);
        if (range != null) {
            // A bitmap built from an int array is immutable, so a mutable copy takes the drawing.
            Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
            new Canvas(bitmap).drawPath(range.toPath(shapeType), createPaint(bitmap));
            bitmap.getPixels(argb, 0, width, 0, 0, width, height);
            bitmap.recycle();
        }
        // Compact YUV420: a full Y plane plus quarter-size U and V, e.g. 4x2 gives 8 + 2 + 2 = 12
        // bytes.
        byte[] out = new byte[width * height * 3 / 2];
        argbToYuv(argb, out, width, height, planar);
        return out;
    }

    /**
     * FILL paints black. BLUR and PIXELATE work as the player's preview does: the effect runs on
     * the frame shrunk by the block factor, and the shader scales it back up.
     */
    Paint createPaint(Bitmap frame) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        if (style == CensorShapes.CensorStyle.FILL) {
            paint.setColor(Color.BLACK);
            return paint;
        }
        int width = frame.getWidth();
        int height = frame.getHeight();
        // Larger frames shrink more: 1920x1080 uses 8 and becomes 240x135; 640x480 uses 4 and
        // becomes 160x120.
        int block = Math.max(width, height) > 1000 ? 8 : 4;
        // Math.max keeps a tiny frame at least one pixel wide and high.
        Bitmap small = Bitmap.createScaledBitmap(frame, Math.max(1, width / block), Math.max(1, height / block), true);
        Bitmap effect = style == CensorShapes.CensorStyle.PIXELATE
                ? FaceRange.pixelateBitmap(small, 4)
                : FaceRange.blurBitmap(small, 1, 8);
        BitmapShader shader = new BitmapShader(effect, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // Scales the effect back to frame size, e.g. 240 wide to 1920 is 8, so each frame pixel
        // samples its own shrunk area.
        matrix.setScale(width / (float) effect.getWidth(), height / (float) effect.getHeight());
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        return paint;
    }

    /**
     * BT.601 YUV420, planar (Y, U, V planes) or semi-planar (Y plane, then interleaved U and V).
     */
    static void yuvToArgb(byte[] yuv, int[] argb, int width, int height, int stride, int sliceHeight, boolean planar) {
        // Chroma starts after the padded luma plane, e.g. stride 1280 and slice height 720 give
        // 921600; planar V follows U at 921600 + 230400.
        int chroma = stride * sliceHeight;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = yuv[y * stride + x] & 0xff;
                int u, v;
                if (planar) {
                    // One chroma sample covers a 2x2 block, so rows and columns are halved.
                    int c = (y / 2) * (stride / 2) + x / 2;
                    u = yuv[chroma + c] & 0xff;
                    v = yuv[chroma + chroma / 4 + c] & 0xff;
                } else {
                    // Semi-planar rows of interleaved U,V pairs are a full stride wide.
                    int c = chroma + (y / 2) * stride + (x / 2) * 2;
                    u = yuv[c] & 0xff;
                    v = yuv[c + 1] & 0xff;
                }
                // Each channel is rounded and clamped; e.g. luma 128 with v 255 gives red 128 +
                // 178 = 306, clamped to 255.
                int r = clamp(luma + 1.402f * (v - 128));
                int g = clamp(luma - 0.344f * (u - 128) - 0.714f * (v - 128));
                int b = clamp(luma + 1.772f * (u - 128));
                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
    }

    /**
     * Output rows are exactly width wide, with no padding, whatever the input stride was.
     */
    static void argbToYuv(int[] argb, byte[] yuv, int width, int height, boolean planar) {
        int chroma = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = argb[y * width + x];
                int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
                yuv[y * width + x] = (byte) clamp(0.299f * r + 0.587f * g + 0.114f * b);
                // Chroma is taken from the top-left pixel of each 2x2 block, not averaged.
                if (y % 2 == 0 && x % 2 == 0) {
                    byte u = (byte) clamp(-0.169f * r - 0.331f * g + 0.5f * b + 128);
                    byte v = (byte) clamp(0.5f * r - 0.419f * g - 0.081f * b + 128);
                    if (planar) {
                        int c = (y / 2) * (width / 2) + x / 2;
                        yuv[chroma + c] = u;
                        yuv[chroma + chroma / 4 + c] = v;
                    } else {
                        // x is even here, so x equals (x / 2) * 2, the offset of this U,V pair.
                        int c = chroma + (y / 2) * width + x;
                        yuv[c] = u;
                        yuv[c + 1] = v;
                    }
                }
            }
        }
    }

    private static int clamp(float value) {
        // Rounds to nearest, then clamps: 260.4 gives 255, -3.2 gives 0.
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
