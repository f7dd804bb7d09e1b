/*
 * Draws a frame held in a GL external texture over the current surface and can copy the result
 * into a reused bitmap. init must run first, on a thread with a current GL context, to build the
 * program and the texture that getTextureId exposes. setSize fixes the read-back size, drawFrame
 * with flag 0 fills the bitmap, and getBitmap hands that same bitmap to other threads under the
 * object's lock.
 */
package com.dormero.facecensor.video.utils;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the video's external (OES) texture over the whole view with GL ES 2 and, for a new frame,
 * reads the drawn pixels back into a bitmap. glReadPixels gives rows bottom-up, so that bitmap is
 * upside down. It runs on the GL thread.
 */
public class TextureRender {
    /**
     * Positions pass straight through; texture coordinates go through uSTMatrix, the matrix given
     * to drawFrame.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uSTMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "  gl_Position = aPosition;\n" +
            "  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
            "}\n";
    /**
     * External textures need the OES extension and the samplerExternalOES type instead of
     * sampler2D.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";
    // x, y, u, v of a strip covering the view
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f,
    };

    /**
     * Direct and in native byte order, as glVertexAttribPointer with a Buffer requires; put leaves
     * the position at the end, so drawFrame sets it before each pointer.
     */
    private final FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD);
    private int program;
    private int textureId;
    private int positionHandle;
    private int textureCoordHandle;
    private int stMatrixHandle;
    private int width;
    private int height;
    private ByteBuffer pixels;
    private Bitmap bitmap;

    public void init() {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        textureCoordHandle = GLES20.glGetAttribLocation(program, "aTextureCoord");
        stMatrixHandle = GLES20.glGetUniformLocation(program, "uSTMatrix");

        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        // External textures have no mipmaps, so both filters are plain linear; edges clamp.
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    public int getTextureId() {
        return textureId;
    }

    /**
     * flag 0 marks a new frame, whose pixels are read back into the bitmap.
     */
    public void drawFrame(float[] stMatrix, int flag) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        quad.position(0);
        // Each vertex is 4 floats, a 16-byte stride; position reads x, y from float 0.
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(positionHandle);
        // Texture coordinates u, v start at float 2 of each vertex.
        quad.position(2);
        GLES20.glVertexAttribPointer(textureCoordHandle, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(textureCoordHandle);
        GLES20.glUniformMatrix4fv(stMatrixHandle, 1, false, stMatrix, 0);
        // Four strip vertices form two triangles covering clip space from -1 to 1.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        if (flag == 0)
            readPixels();
    }

    /**
     * Shares the object's lock with setSize and getBitmap, so a size change can't drop the bitmap
     * midway through a copy.
     */
    private synchronized void readPixels() {
        // No size set yet, or a zero side: nothing is read.
        if (width * height == 0)
            return;
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Four bytes per RGBA pixel, e.g. 640x480 needs 1,228,800 bytes; buffer and bitmap are
            // remade together at the current size.
            pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        }
        pixels.rewind();
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        // copyPixelsFromBuffer reads from the buffer's position, so it is set back to the start.
        pixels.rewind();
        bitmap.copyPixelsFromBuffer(pixels);
    }

    public synchronized Bitmap getBitmap() {
        // The same bitmap is overwritten by each later new frame, so a caller holding it sees
        // later pixels.
        return bitmap;
    }

    /**
     * Sets the size of the read-back; a new size makes a new bitmap on the next frame.
     */
    public synchronized void setSize(int w, int h) {
        if (w != width || h != height) {
            width = w;
            height = h;
            // Dropping the bitmap makes readPixels allocate both bitmap and buffer at the new
            // size.
            bitmap = null;
        }
    }
}
