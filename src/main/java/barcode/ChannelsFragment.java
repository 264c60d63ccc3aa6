package barcode;

/**
 * Base of the one-dimensional codes that tell how many bars one character takes.
 */
public abstract class ChannelsFragment {
    public abstract int getBarCount();
}
