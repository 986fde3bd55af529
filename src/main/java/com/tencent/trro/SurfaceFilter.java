/*
 * Compiles a shader pair that maps a fixed full-screen quad through uMVPMatrix and samples an
 * external OES texture at coordinates changed by uTexMatrix. init builds and links the program,
 * caches its uniform and attribute locations, and makes the OES texture that a SurfaceTexture can
 * write camera frames into. draw(float[]) stores the MVP that each later draw(int, float[]) uses;
 * that draw clears to black, draws the quad and unbinds what it bound. release deletes the program
 * and texture.
 */
package com.tencent.trro;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.tencent.trro.util.TXLogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * GLES20 program that draws an external OES texture (a camera frame) over the whole viewport,
 * through a texture matrix and an MVP matrix. Every call needs the GL context current.
 */
public class SurfaceFilter {
    private static final String TAG = "SurfaceFilter";

    /**
     * uTexMatrix is the transform a SurfaceTexture reports for its latest frame, applied to the
     * quad's texture coordinates so the frame samples the right way up.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n"
                    + "uniform mat4 uTexMatrix;\n"
                    + "attribute vec4 aPosition;\n"
                    + "attribute vec4 aTextureCoord;\n"
                    + "varying vec2 vTextureCoord;\n"
                    + "void main() {\n"
                    + "    gl_Position = uMVPMatrix * aPosition;\n"
                    + "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n"
                    + "}\n";

    /**
     * The external sampler needs the GL_OES_EGL_image_external extension, enabled on the first
     * line.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
                    + "precision mediump float;\n"
                    + "varying vec2 vTextureCoord;\n"
                    + "uniform samplerExternalOES sTexture;\n"
                    + "void main() {\n"
                    + "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
                    + "}\n";

    // A quad as a triangle strip: x, y of each corner, and the texture's s, t at that corner.
    private static final float[] VERTICES = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] TEXTURE_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    /**
     * Direct, native-order buffers are needed because glVertexAttribPointer reads them from native
     * memory as they are.
     */
    private final FloatBuffer vertexBuffer = floatBuffer(VERTICES);
    private final FloatBuffer texCoordBuffer = floatBuffer(TEXTURE_COORDS);
    /**
     * Starts as identity in the constructor, so draws before any draw(float[]) show the quad
     * unscaled and unrotated.
     */
    private final float[] mvpMatrix = new float[16];

    private int program;
    private int textureId;
    private int mvpLocation;
    private int texMatrixLocation;
    private int positionLocation;
    private int texCoordLocation;

    public SurfaceFilter() {
        Matrix.setIdentityM(mvpMatrix, 0);
    }

    /**
     * Builds the program and a new OES texture, and returns that texture's id.
     */
    public int init() {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // A failed link is logged with the driver's message, and init goes on to look up locations
        // and make the texture.
        if (status[0] != GLES20.GL_TRUE) {
            TXLogger.e(TAG, "link program failed: " + GLES20.glGetProgramInfoLog(program));
        }
        mvpLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        texMatrixLocation = GLES20.glGetUniformLocation(program, "uTexMatrix");
        positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordLocation = GLES20.glGetAttribLocation(program, "aTextureCoord");

        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        // The texture is bound to the external target, not GL_TEXTURE_2D, so a SurfaceTexture can
        // be attached to it.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        // Linear filtering with no mipmap mode, which the external target does not take.
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Edge clamping keeps samples at the frame border from wrapping to the opposite side.
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textureId;
    }

    /**
     * Sets the MVP matrix of the draws that follow.
     */
    public void draw(float[] mvpMatrix) {
        // Copies 16 values so later changes to the caller's array do not affect draws.
        System.arraycopy(mvpMatrix, 0, this.mvpMatrix, 0, 16);
    }

    public void draw(int textureId, float[] texMatrix) {
        // Clearing first means any part of the viewport the quad does not cover shows opaque black
        // rather than an older frame.
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        // transpose is false because android.opengl.Matrix builds column-major matrices, the
        // layout GLES expects.
        GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(texMatrixLocation, 1, false, texMatrix, 0);
        GLES20.glEnableVertexAttribArray(positionLocation);
        // Two floats per vertex with an 8-byte stride: 2 floats times 4 bytes, so the data is
        // tightly packed.
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer);
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer);
        // Four vertices in strip order make two triangles that fill the clip-space square from -1
        // to 1.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);
        // Unbinding the texture and program leaves less state behind in a context shared with
        // other code.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GLES20.glUseProgram(0);
    }

    public void release() {
        // Needs the same GL context current as init; ids are zeroed so they do not name deleted
        // objects.
        GLES20.glDeleteProgram(program);
        GLES20.glDeleteTextures(1, new int[] {textureId}, 0);
        program = 0;
        textureId = 0;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // Zero is GL_FALSE; a failed compile is logged and the shader id is still returned for
        // attaching.
        if (status[0] == 0) {
            TXLogger.e(TAG, "compile shader failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    private static FloatBuffer floatBuffer(float[] values) {
        // Four bytes per float, so the eight-value arrays here take 32 bytes.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Position goes back to 0 after the put so GL reads from the first value.
        buffer.put(values).position(0);
        return buffer;
    }
}
