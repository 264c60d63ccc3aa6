package app.migration;

import media.MediaType;

import java.io.Serializable;
import java.util.HashMap;

public final class MediaPair<T> {
    public final HashMap map = new HashMap();

    public MediaPair() {
    }

    /**
     * The video argument comes first, but audio is stored first; storage order does not affect
     * lookups.
     */
    public MediaPair(Serializable video, Serializable audio) {
        put(MediaType.AUDIO, (T) audio);
        put(MediaType.VIDEO, (T) video);
    }

    /**
     * Returns null for a type that was never put.
     */
    public final T get(MediaType mediaType) {
        return (T) this.map.get(mediaType);
    }

    public final T getAudio() {
        return get(MediaType.AUDIO);
    }

    public final T getVideo() {
        return get(MediaType.VIDEO);
    }

    public final void put(MediaType mediaType, T value) {
        this.map.put(mediaType, value);
    }
}
