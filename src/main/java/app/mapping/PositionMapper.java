package app.mapping;

import database.AppDatabase;

/**
 * Translates a chosen position into another position, with the database available for the lookup.
 */
public interface PositionMapper {
    long map(AppDatabase database, long chosenPosition);
}
