/*
 * Applies its resizers in insertion order, passing each one's output to the next. When no resizers
 * have been added, resize returns its input.
 */
package resize;

import java.util.ArrayList;

public final class ResizerChain implements Resizer {
    public final ArrayList<Resizer> resizers = new ArrayList<Resizer>();

    @Override
    public final Size resize(Size o) {
        for (Resizer resizer : resizers) {
            o = resizer.resize(o);
        }
        return o;
    }

    public final void addResizer(Resizer resizer) {
        resizers.add(resizer);
    }
}
