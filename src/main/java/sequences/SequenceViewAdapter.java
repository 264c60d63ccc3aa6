/*
 * Abstract type with two methods in Kotlin suspend-function shape, each taking a trailing
 * Continuation; subclasses provide both.
 */
package sequences;

import android.view.View;

import java.util.Iterator;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public abstract class SequenceViewAdapter<T> {
    public abstract void bind(View view, Continuation continuation);

    public abstract Object collect(Iterator<? extends T> it, Continuation<? super Unit> continuation);
}
