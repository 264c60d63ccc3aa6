/*
 * Reads flow-layout attributes from XML once, during construction, and stores them in plain
 * fields.
 */
package ui.attrs;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import org.apmem.tools.layouts.R;

public final class AttributeConfig {
    public int alpha = 51;
    public int direction = 0;
    public boolean enabled = false;
    public int mode = 0;
    public float scale = 0.0f;

    public AttributeConfig(Context context, AttributeSet attributeSet) {
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.FlowLayout);
        try {
            int integer = typedArray.getInteger(R.styleable.FlowLayout_android_orientation, 0);
            // Only 1 is kept; every other orientation value, such as 2, collapses to 0.
            this.mode = integer == 1 ? integer : 0;
            this.enabled = typedArray.getBoolean(R.styleable.FlowLayout_debugDraw, false);
            // Negative weights are clamped, so -0.5 becomes 0.
            this.scale = Math.max(0.0f, typedArray.getFloat(R.styleable.FlowLayout_weightDefault, 0.0f));
            this.alpha = typedArray.getInteger(R.styleable.FlowLayout_android_gravity, 0);
            int integer2 = typedArray.getInteger(R.styleable.FlowLayout_layoutDirection, 0);
            this.direction = integer2 == 1 ? integer2 : 0;
        } finally {
            // Recycling in finally releases the TypedArray even when a read throws.
            typedArray.recycle();
        }
    }
}
