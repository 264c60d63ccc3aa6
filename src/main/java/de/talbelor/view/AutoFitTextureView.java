/*
 * Measures a TextureView so its size keeps the ratio aspectWidth:aspectHeight within the space the
 * parent offers, shrinking whichever side is too long.
 */
package de.talbelor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * A {@link TextureView} that can be adjusted to a specified aspect ratio.
 */
public class AutoFitTextureView extends TextureView {
    public int aspectWidth;
    public int aspectHeight;

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // If either ratio side is zero, no ratio is applied and the full spec size is used, which
        // also avoids dividing by zero.
        if (0 == aspectWidth || 0 == aspectHeight) {
            setMeasuredDimension(width, height);
        } else {
            // This uses integer arithmetic: with 1080x1920 available and a 4:3 ratio, the height
            // would allow a width of 2560, so the width limits and the view measures 1080x810.
            if (width < height * aspectWidth / aspectHeight) {
                setMeasuredDimension(width, width * aspectHeight / aspectWidth);
            } else {
                setMeasuredDimension(height * aspectWidth / aspectHeight, height);
            }
        }
    }
}
