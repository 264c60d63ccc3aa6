/*
 * Holds the linked GL program handle shared by every drawable subclass, which passes it in through
 * the constructor, and a shared shader compiler. `compileShader` creates a shader of the given
 * type, compiles the source and checks the compile status. On failure it deletes the shader and
 * throws with the info log and the source, so callers either get a usable shader handle or an
 * exception.
 */
package app.gl;

import android.opengl.GLES20;

import com.otaliastudios.opengl.core.Egloo;

public abstract class GlDrawable {

    public static final ShaderFactory shaders = new ShaderFactory();
    public final int handle;
    public final boolean valid;
    public boolean active;

    public GlDrawable(int handle) {
        this.handle = handle;
        this.valid = true;
    }

    public static final class ShaderFactory {

        public static int compileShader(int type, String source) {
            int shader = GLES20.glCreateShader(type);
            Egloo.checkGlError("glCreateShader type=" + type);
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            int[] compiled = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            if (compiled[0] == 0) {
                String info = GLES20.glGetShaderInfoLog(shader);
                // The log is read before deletion because it belongs to the shader object and
                // cannot be queried once the shader is gone.
                GLES20.glDeleteShader(shader);
                throw new RuntimeException("Could not compile shader " + type + ": " + info + " source: " + source);
            }
            return shader;
        }
    }
}
