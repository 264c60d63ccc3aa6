package remix;

/**
 * How audio channels are mapped between decoder and encoder: stereo to mono, mono to stereo, or
 * unchanged.
 */
public enum ChannelMode {
    DOWNMIX,
    UPMIX,
    PASSTHROUGH
}
