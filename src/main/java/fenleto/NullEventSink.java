/*
 * Single shared Firebase event handler, created in the static initializer.
 */
package fenleto;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

public final class NullEventSink implements EventHandler {
    public static final NullEventSink INSTANCE;

    @Override
    public final void handle(Event event) {
        // Every call ends in NullPointerException: from getClass() on a null event, or otherwise
        // from throw null.
        event.getClass();
        throw null;
    }

    public NullEventSink() {
    }

    static {
        INSTANCE = new NullEventSink();
    }
}
