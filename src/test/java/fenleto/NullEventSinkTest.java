package fenleto;

import com.google.firebase.events.Event;

import org.junit.Test;

public class NullEventSinkTest {
    @Test(expected = NullPointerException.class)
    public void everyEventIsRejected() {
        NullEventSink.INSTANCE.handle(new Event<>(String.class, "payload"));
    }
}
