/*
 * A text view used as a proposal chip. It carries a key and its fragment's key, and it keeps its
 * own selected flag, which switches the text colour between light and dark blue.
 */
package de.talbelor.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentActivity;

import de.talbelor.R;

public class ProposalTextView extends AppCompatTextView {

    public ProposalTextView(FragmentActivity activity) {
        super(activity, null);
    }

    public ProposalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean selected;
    public String key;
    public String fragmentKey;

    @Override
    public void setSelected(boolean selected) {
        // The View's built-in selected state is not updated; only this field and the colour
        // change, and isSelected reads this field.
        this.selected = selected;
        int color = this.selected ? R.color.light_blue : R.color.dark_blue;
        setTextColor(getResources().getColor(color));

    }

    @Override
    public final boolean isSelected() {
        return selected;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String s) {
        this.key = s;
    }

    public void setCustom(boolean b) {
    }

    public String getFragmentKey() {
        return this.fragmentKey;
    }

    public void setFragmentKey(String fragmentKey) {
        this.fragmentKey = fragmentKey;
    }

}
