/*
 * A ViewFlipper that draws one dot per child, filling the dot of the displayed child with
 * selectedColor and all others with unselectedColor. The constructor reads spacing, offset,
 * colours and gravity from the IndicatorViewFlipper styleable by index and scales the sizes by
 * display density. The radius is fixed at 5 dp.
 */
package de.talbelor.view;

import de.talbelor.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

public class IndicatorViewFlipper extends ViewFlipper {

    public float dotRadius = 10;
    public float dotSpacing = 5;
    public float bottomOffset = 15;

    public int borderColor = Color.BLACK;
    public int selectedColor = Color.BLACK;
    public int unselectedColor = Color.GRAY;
    public int gravity = 0;
    public final Paint paint;

    public IndicatorViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.paint = new Paint();
        // ViewGroups skip onDraw by default; clearing this flag lets the dots be drawn.
        setWillNotDraw(false);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.IndicatorViewFlipper, 0, 0);
        float scale = getResources().getDisplayMetrics().density;
        try {
            dotRadius = 5 * scale;
            dotSpacing = a.getFloat(2, 5) * scale;
            bottomOffset = a.getFloat(4, 15) * scale;
            borderColor = a.getColor(1, Color.BLACK);
            selectedColor = a.getColor(0, Color.BLACK);
            unselectedColor = a.getColor(3, Color.GRAY);
            gravity = a.getInt(5, 0);
        } finally {
            a.recycle();
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // Centred on the view's own width.
        final float center = getWidth() / 2f;
        // Centres the row: at density 1, the step between dots is 20 px, so with three children
        // the first dot sits 20 px left of centre.
        float dotX = center - ((dotRadius + dotSpacing) * 2 * (getChildCount() - 1)) / 2;
        float dotY = bottomOffset;
        if (gravity != 0) {
            // Any non-zero gravity measures the offset up from the bottom edge instead of down
            // from the top.
            dotY = getHeight() - dotY;
        }

        for (int i = 0; i < getChildCount(); i++) {
            paint.setColor(borderColor);
            canvas.drawCircle(dotX, dotY, dotRadius, paint);
            paint.setColor(i == getDisplayedChild() ? selectedColor : unselectedColor);
            // The inner circle is 2 px smaller, which leaves a 2 px ring in borderColor.
            canvas.drawCircle(dotX, dotY, dotRadius - 2, paint);
            dotX += (dotRadius + dotSpacing) * 2;
        }
    }
}
