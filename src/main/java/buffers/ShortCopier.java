package buffers;

import processors.ProcessorFactory;

import com.google.android.gms.internal.measurement.MeasurementComponent;

import java.nio.ShortBuffer;

import subscriptions.ChannelSubscriptions;

/**
 * Copies a run of shorts between buffers. It also holds shared defaults created once.
 */
public interface ShortCopier {
    public static final ProcessorFactory defaultFilter = new ProcessorFactory();
    public static final ChannelSubscriptions defaultHelper = new ChannelSubscriptions();
    /**
     * Evaluated once, when the interface is initialized. The result is always true.
     */
    public static final boolean initialized = initialize();

    void copy(ShortBuffer src, int srcOffset, ShortBuffer dest, int destOffset, int intLength);

    static boolean initialize() {
        // Only the constructor's effect matters. The object itself is discarded.
        new MeasurementComponent();
        return true;
    }
}
