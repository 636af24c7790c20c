/*
 * A GLSurfaceView that is its own renderer and draws only when asked. loadFrame may run on any
 * thread: it stores the path in volatile pendingPath and requests a render. On the GL thread,
 * onDrawFrame uploads that file into the single texture when it differs from currentPath, then
 * clears to transparent and draws a full-view quad with alpha blending. onSurfaceCreated builds
 * the program and texture before any draw and resets currentPath, so a new context reloads the
 * file.
 */
package renderer;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Shows each frame from an ETC-compressed .pkm file, uploaded as a compressed GLES 3 texture and
 * drawn over the whole view.
 */
public final class PkmFrameRenderer extends GLSurfaceView implements FrameRenderer, GLSurfaceView.Renderer {
    /**
     * Maps the quad's corners to texture coordinates with v flipped, so the file's first row is at
     * the top: corner (-1, 1) samples (0, 0) and corner (1, -1) samples (1, 1).
     */
    private static final String VERTEX_SHADER = "attribute vec2 aPos; varying vec2 vUv;"
            + " void main() { vUv = vec2((aPos.x + 1.0) * 0.5, (1.0 - aPos.y) * 0.5); gl_Position = vec4(aPos, 0.0, 1.0); }";
    private static final String FRAGMENT_SHADER = "precision mediump float; uniform sampler2D uTex; varying vec2 vUv;"
            + " void main() { gl_FragColor = texture2D(uTex, vUv); }";
    // PKM data types 0 to 4: ETC1 RGB, ETC2 RGB, (unused), ETC2 RGBA, ETC2 RGB with 1-bit alpha.
    private static final int[] GL_FORMATS = {0x8D64, 0x9274, 0x9274, 0x9278, 0x9276};

    private final FloatBuffer quad;
    private int program = 0;
    private int texture = 0;
    private String currentPath = null;
    private volatile String pendingPath;

    public PkmFrameRenderer(Context context, String path) {
        super(context);
        // ETC2 formats are core in GLES 3, hence version 3; the alpha channel and translucent
        // surface let transparent pixels show what lies behind the view.
        setEGLContextClientVersion(3);
        setEGLConfigChooser(8, 8, 8, 8, 0, 0);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        // Four two-float vertices at 4 bytes per float, in the direct native-order buffer that
        // glVertexAttribPointer needs; drawn as a triangle strip, they cover the view.
        quad = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.put(new float[]{-1, -1, 1, -1, -1, 1, 1, 1}).position(0);
        pendingPath = path;
        setRenderer(this);
        // Valid only after setRenderer; frames are then drawn only after requestRender or a
        // surface change.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public void loadFrame(String path) {
        pendingPath = path;
        requestRender();
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        texture = ids[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // The new context's texture holds nothing, so clearing currentPath makes the next draw
        // upload pendingPath again.
        currentPath = null;
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        // Read once, so a concurrent loadFrame cannot swap the path between the check and the
        // upload. A failed upload leaves currentPath unchanged, so the old frame stays and the
        // file is tried again on the next draw.
        String path = pendingPath;
        if (path != null && !path.equals(currentPath) && upload(path)) {
            currentPath = path;
        }
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (currentPath == null) {
            return;
        }
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTex"), 0);
        int position = GLES20.glGetAttribLocation(program, "aPos");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, quad);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
    }

    /**
     * Reads the 16-byte PKM header (magic, version, data type, padded width and height, original
     * width and height, big-endian) and uploads the compressed data that follows.
     */
    private boolean upload(String path) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            // The six bytes hold the four-byte magic and the two-byte version, so the next short
            // is the data type.
            byte[] magic = new byte[6];
            in.readFully(magic);
            int type = in.readUnsignedShort();
            int width = in.readUnsignedShort();
            int height = in.readUnsignedShort();
            // The original size is skipped; the texture is sized by the padded width and height
            // that the blocks cover.
            in.readUnsignedShort();
            in.readUnsignedShort();
            // Only the first three magic bytes are checked; a type past the table's end rejects
            // the file.
            if (magic[0] != 'P' || magic[1] != 'K' || magic[2] != 'M' || type >= GL_FORMATS.length) {
                return false;
            }
            byte[] data = new byte[in.available()];
            in.readFully(data);
            ByteBuffer buffer = ByteBuffer.allocateDirect(data.length).order(ByteOrder.nativeOrder());
            buffer.put(data).position(0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glCompressedTexImage2D(GLES20.GL_TEXTURE_2D, 0, GL_FORMATS[type], width, height, 0, data.length, buffer);
            return true;
        } catch (IOException e) {
            // A missing file or a header cut short (EOFException) ends here and returns false.
            Log.w("PkmFrameRenderer", "Cannot read frame " + path, e);
            return false;
        }
    }
}
