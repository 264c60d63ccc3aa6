/*
 * Contract for translating a position for a given track type.
 */
package app.mapping;

import com.otaliastudios.transcoder.common.TrackType;

public interface PositionMapper {
    long map(TrackType database, long chosenPosition);
}
