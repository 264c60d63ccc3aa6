/*
 * Resolves the location of one named attribute or uniform in a linked program, chosen by the type
 * code. Any negative result is logged and thrown, so a constructed instance always holds a
 * location of zero or more.
 */
package app.gl;

import android.opengl.GLES20;
import android.util.Log;

import com.otaliastudios.opengl.core.Egloo;

public final class GlLocation {

    public final int location;

    // type 1 looks up an attribute, type 2 a uniform; 0 means no type was given.
    public GlLocation(int program, int type, String param) {
        switch (type) {
            case 0:
                throw new NullPointerException();
            case 1:
                this.location = GLES20.glGetAttribLocation(program, param);
                break;
            case 2:
                this.location = GLES20.glGetUniformLocation(program, param);
                break;
            default:
                throw new kotlin.NoWhenBranchMatchedException();
        }
        float[] identity = Egloo.IDENTITY_MATRIX;
        // GL reports -1 when the name is absent from the program or was optimised out because the
        // shader never uses it.
        if (location < 0) {
            String message = "Unable to locate " + param + " in program";
            Log.e("Egloo", message);
            throw new RuntimeException(message);
        }
    }
}
