/*
 * Keeps one value per TrackType in a HashMap, with shortcuts for the audio and video entries; get
 * returns null for a type never put.
 */
package app.migration;

import com.otaliastudios.transcoder.common.TrackType;

import java.io.Serializable;
import java.util.HashMap;

public final class MediaPair<T> {
    public final HashMap map = new HashMap();

    public MediaPair() {
    }

    /**
     * The arguments come in the order video then audio, and both are cast to T without a check.
     */
    public MediaPair(Serializable video, Serializable audio) {
        put(TrackType.AUDIO, (T) audio);
        put(TrackType.VIDEO, (T) video);
    }

    public final T get(TrackType mediaType) {
        return (T) this.map.get(mediaType);
    }

    public final T getAudio() {
        return get(TrackType.AUDIO);
    }

    public final T getVideo() {
        return get(TrackType.VIDEO);
    }

    public final void put(TrackType mediaType, T value) {
        this.map.put(mediaType, value);
    }
}
