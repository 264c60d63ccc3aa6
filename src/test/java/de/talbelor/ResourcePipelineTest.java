package de.talbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View.MeasureSpec;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;

import de.talbelor.view.AutoFitTextureView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcePipelineTest {

    @Test
    public void cameraLayoutInflatesInTheAppThemeWithItsAspectFittingTextureView() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setContentView(R.layout.fragment_camera);

        assertTrue(activity.findViewById(R.id.video) instanceof AppCompatImageButton);
        AutoFitTextureView texture = activity.findViewById(R.id.texture);
        texture.aspectWidth = 16;
        texture.aspectHeight = 9;
        texture.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY));
        assertEquals(1080, texture.getMeasuredWidth());
        assertEquals(607, texture.getMeasuredHeight());
    }
}
