package app.mapping;

import database.AppDatabase;

/**
 * Returns the chosen position unchanged and does not consult the database.
 */
public final class IdentityPositionMapper implements PositionMapper {
    @Override
    public long map(AppDatabase database, long chosenPosition) {
        return chosenPosition;
    }
}
