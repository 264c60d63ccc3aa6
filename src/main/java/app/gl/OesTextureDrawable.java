/*
 * Builds a GL program that samples an external (OES) texture and draws it over a 2D mesh, then
 * resolves the four attribute and uniform locations it needs. `prepareDraw` binds the texture,
 * uploads the MVP and texture matrices, and points the position attribute at the mesh. It also
 * derives texture coordinates by mapping each vertex into 0..1 across the mesh's bounding box.
 * Those coordinates are cached in `texCoordBuffer` and rebuilt only when a mesh not equal to
 * `lastMesh` arrives. `endDraw` disables both attributes and unbinds the texture, so calls are
 * expected in the order prepareDraw, draw, endDraw.
 */
package app.gl;

import android.graphics.RectF;
import android.opengl.GLES20;

import com.otaliastudios.opengl.core.Egloo;

import com.otaliastudios.opengl.texture.GlTexture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Objects;

public final class OesTextureDrawable extends GlDrawable {

    public final float[] texMatrix = Egloo.IDENTITY_MATRIX.clone();
    public final GlLocation positionLocation;
    public final GlLocation texCoordLocation;
    public final GlLocation mvpMatrixLocation;
    public final GlLocation texMatrixLocation;
    public final RectF bounds;
    public GlTexture texture;
    public FloatBuffer texCoordBuffer;
    public com.otaliastudios.opengl.draw.GlDrawable lastMesh;
    public int cachedState;

    public OesTextureDrawable() throws CloneNotSupportedException {
        super(createProgram());
        texMatrixLocation = new GlLocation(handle, 2, "uTexMatrix");
        // 32 bytes hold 8 floats, which is enough for four vertices of two texture coordinates
        // each. Larger meshes grow the buffer in prepareDraw.
        texCoordBuffer = ByteBuffer.allocateDirect(32)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        texCoordBuffer.limit(texCoordBuffer.capacity());
        texCoordLocation = new GlLocation(handle, 1, "aTextureCoord");
        positionLocation = new GlLocation(handle, 1, "aPosition");
        mvpMatrixLocation = new GlLocation(handle, 2, "uMVPMatrix");
        bounds = new RectF();
        // -1 never equals the 0 that prepareDraw stores, so the first call always computes
        // coordinates.
        cachedState = -1;
    }

    private static int createProgram() {
        int fragmentShader = shaders.compileShader(GLES20.GL_FRAGMENT_SHADER,
                "#extension GL_OES_EGL_image_external : require\n" +
                "precision mediump float;\n" +
                "varying vec2 vTextureCoord;\n" +
                "uniform samplerExternalOES sTexture;\n" +
                "void main() {\n" +
                "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
                "}\n");
        // This guards a zero handle, since a failed compile already throws inside compileShader.
        if (fragmentShader == 0) throw new RuntimeException("Could not load fragment shader");
        int vertexShader = shaders.compileShader(GLES20.GL_VERTEX_SHADER,
                "uniform mat4 uMVPMatrix;\n" +
                "uniform mat4 uTexMatrix;\n" +
                "attribute vec4 aPosition;\n" +
                "attribute vec4 aTextureCoord;\n" +
                "varying vec2 vTextureCoord;\n" +
                "void main() {\n" +
                "    gl_Position = uMVPMatrix * aPosition;\n" +
                "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
                "}\n");
        if (vertexShader == 0) {
            GLES20.glDeleteShader(fragmentShader);
            throw new RuntimeException("Could not load vertex shader");
        }
        int program = GLES20.glCreateProgram();
        Egloo.checkGlError("glCreateProgram");
        if (program == 0) throw new RuntimeException("Could not create program");
        GLES20.glAttachShader(program, vertexShader);
        Egloo.checkGlError("glAttachShader");
        GLES20.glAttachShader(program, fragmentShader);
        Egloo.checkGlError("glAttachShader");
        GLES20.glLinkProgram(program);
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        // Deleting the shaders after linking only flags them, because they stay attached to the
        // program and are freed together with it.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        // The info log must be fetched before the program is deleted.
        if (linkStatus[0] != GLES20.GL_TRUE) {
            String error = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("Could not link program: " + error);
        }
        return program;
    }

    public final void endDraw(com.otaliastudios.opengl.draw.GlDrawable vertexData) {
        GLES20.glDisableVertexAttribArray(positionLocation.location);
        if (texCoordLocation != null)
            GLES20.glDisableVertexAttribArray(texCoordLocation.location);

        if (texture != null) {
            GLES20.glBindTexture(texture.getTarget(), 0);
            // This leaves texture unit 0 active after the unbind, whichever unit prepareDraw
            // selected.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            Egloo.checkGlError("unbind");
        }

        Egloo.checkGlError("onPostDraw end");
    }

    public final void prepareDraw(com.otaliastudios.opengl.draw.GlDrawable vertexData, final float[] matrix) {
        // Bind texture
        if (texture != null) {
            GLES20.glActiveTexture(texture.getUnit());
            GLES20.glBindTexture(texture.getTarget(), texture.getId());
            Egloo.checkGlError("bind");
        }

        // Copy the MVP and texture transformation matrices over.
        GLES20.glUniformMatrix4fv(mvpMatrixLocation.location, 1, false, matrix, 0);
        Egloo.checkGlError("glUniformMatrix4fv");
        if (texMatrixLocation != null) {
            GLES20.glUniformMatrix4fv(texMatrixLocation.location, 1, false, texMatrix, 0);
            Egloo.checkGlError("glUniformMatrix4fv");
        }

        // Enable position vertex attribute.
        GLES20.glEnableVertexAttribArray(positionLocation.location);
        Egloo.checkGlError("glEnableVertexAttribArray");
        // Only two floats per vertex are read as position, while the stride skips over any further
        // coordinates in each vertex.
        GLES20.glVertexAttribPointer(positionLocation.location, 2, GLES20.GL_FLOAT, false,
                vertexData.getCoordsPerVertex() * 4, vertexData.getVertexArray());
        Egloo.checkGlError("glVertexAttribPointer");

        // Enable texture vertex attribute, if required.
        if (texCoordLocation != null) {
            // The cache is reused only when the mesh equals the last one and state is 0. Otherwise
            // coordinates are recomputed and the mesh is remembered.
            if (!(Objects.equals(vertexData, lastMesh) && cachedState == 0)) {
                lastMesh = vertexData;
                cachedState = 0;

                // Calculate the texture coordinates from the mesh.
                // Even entries are x, odd entries are y.
                float maxY = -Float.MAX_VALUE;
                int coordIndex = 0;
                float minX = Float.MAX_VALUE;
                float minY = Float.MAX_VALUE;
                float maxX = -Float.MAX_VALUE;
                // The loop consumes the buffer from its current position to its limit, treating
                // the values as alternating x and y.
                while (vertexData.getVertexArray().hasRemaining()) {
                    float coord = vertexData.getVertexArray().get();
                    if (coordIndex % 2 == 0) {
                        minX = Math.min(minX, coord);
                        maxX = Math.max(maxX, coord);
                    } else {
                        maxY = Math.max(maxY, coord);
                        minY = Math.min(minY, coord);
                    }
                    coordIndex++;
                }
                // The rewind restores position 0, because the loop left the shared vertex buffer
                // at its limit and later indexed and pointer reads expect it at the start.
                vertexData.getVertexArray().rewind();
                // RectF takes left, top, right, bottom, so left is minX, top is maxY, right is
                // maxX and bottom is minY. For a square spanning -1..1 this gives left -1, top 1,
                // right 1, bottom -1.
                bounds.set(minX, maxY, maxX, minY);
                // This is the vertex count times two. For example, a limit of 8 floats at 2
                // coordinates per vertex gives 4 vertices and 8 texture values.
                int AMOUNT = (vertexData.getVertexArray().limit() / vertexData.getCoordsPerVertex()) * 2;
                // The buffer only grows, allocating 4 bytes per float; a smaller mesh reuses the
                // larger buffer with a tighter limit.
                if (texCoordBuffer.capacity() < AMOUNT) {
                    texCoordBuffer = ByteBuffer.allocateDirect(AMOUNT * 4)
                            .order(ByteOrder.nativeOrder())
                            .asFloatBuffer();
                    texCoordBuffer.limit(texCoordBuffer.capacity());
                }
                // `clear` resets the position to 0, and the limit is then cut to exactly AMOUNT
                // values.
                texCoordBuffer.clear();
                texCoordBuffer.limit(AMOUNT);
                for (int index = 0; index < AMOUNT; index++) {
                    boolean horizontal = index % 2 == 0;
                    float value = vertexData.getVertexArray().get(index);
                    float min = horizontal ? bounds.left : bounds.bottom;
                    float max = horizontal ? bounds.right : bounds.top;
                    float left = 0f;
                    float right = 1f;
                    // The value is normalised linearly into 0..1. With min -1 and max 1, the value
                    // -1 maps to 0, 0 maps to 0.5 and 1 maps to 1. A mesh with zero width or
                    // height divides zero by zero here, which yields NaN under float rules.
                    // Absolute puts leave the position at 0.
                    texCoordBuffer.put(index, left + ((value - min) / (max - min)) * (right - left));
                }
            } else {
                // Only the position is reset here; the cached values and the limit are unchanged.
                texCoordBuffer.rewind();
            }

            GLES20.glEnableVertexAttribArray(texCoordLocation.location);
            Egloo.checkGlError("glEnableVertexAttribArray");
            GLES20.glVertexAttribPointer(texCoordLocation.location, 2, GLES20.GL_FLOAT, false,
                    vertexData.getCoordsPerVertex() * 4, texCoordBuffer);
            Egloo.checkGlError("glVertexAttribPointer");
        }
    }
}
