package fenleto;

import sinks.EventContext;
import sinks.EventSink;

public final class NullEventSink implements EventSink {
    /**
     * One shared instance, created when the class is loaded.
     */
    public static final NullEventSink INSTANCE;

    @Override
    public final void handle(EventContext event) {
        event.getClass();
        throw null;
    }

    public NullEventSink() {
    }

    static {
        INSTANCE = new NullEventSink();
    }
}
