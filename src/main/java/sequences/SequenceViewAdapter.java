package sequences;

import android.view.View;

import java.util.Iterator;

/**
 * Binds a view and collects elements from an iterator, each step taking a continuation.
 */
public abstract class SequenceViewAdapter<T> {
    public abstract void bind(View view, sc.d_2 continuation);

    public abstract Object collect(Iterator<? extends T> it, sc.d_2<? super oc.j_2> continuation);
}
