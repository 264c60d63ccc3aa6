package app.gl;

import static org.junit.Assert.assertArrayEquals;

import com.otaliastudios.opengl.core.Egloo;
import com.otaliastudios.opengl.draw.GlRect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OesTextureDrawableTest {
    @Test
    public void textureCoordinatesSpanTheMeshBounds() throws Exception {
        OesTextureDrawable drawable = new OesTextureDrawable();
        GlRect rect = new GlRect();
        drawable.prepareDraw(rect, Egloo.IDENTITY_MATRIX);

        float[] vertices = new float[8];
        rect.getVertexArray().get(vertices).rewind();
        float[] expected = new float[8];
        for (int i = 0; i < 8; i++) {
            expected[i] = (vertices[i] + 1f) / 2f;
        }
        float[] coords = new float[8];
        drawable.texCoordBuffer.get(coords);
        assertArrayEquals(expected, coords, 0.0001f);
    }
}
