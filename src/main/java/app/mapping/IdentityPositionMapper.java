/*
 * Returns every position unchanged and ignores the track type argument.
 */
package app.mapping;

import com.otaliastudios.transcoder.common.TrackType;

public final class IdentityPositionMapper implements PositionMapper {
    @Override
    public long map(TrackType database, long chosenPosition) {
        return chosenPosition;
    }
}
