/*
 * Moves the WorkManager database androidx.work.workdb from the app's database directory into the
 * no-backup files directory, along with one companion file for each suffix in
 * DatabaseSuffixes.EXTRA_FILES. It maps each old path to its new path and then renames every
 * source that exists. The work happens only when the old main database is present.
 */
package app.migration;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

import androidx.work.Logger;

import workdb.DatabaseSuffixes;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Only the static members belong to this class; the migration method needs no instance.
 */
public final class WorkDatabaseMigrator {
    public static final byte[] SHORT_START_CODE = {0, 0, 1};
    public static final byte[] START_CODE = {0, 0, 0, 1};
    public static final WorkDatabaseMigrator INSTANCE = new WorkDatabaseMigrator();

    // Moves the WorkManager database and its extra files into the no-backup directory.
    public static void migrateWorkDatabase(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        File databasePath = context.getDatabasePath("androidx.work.workdb");
        Intrinsics.checkNotNullExpressionValue(databasePath, "context.getDatabasePath(WORK_DATABASE_NAME)");
        // Nothing happens unless the old main database exists, so a later call after a successful
        // move does no work.
        if (databasePath.exists()) {
            Logger logger = Logger.get();
            String[] suffixes = DatabaseSuffixes.EXTRA_FILES;
            logger.getClass();
            File oldPath = context.getDatabasePath("androidx.work.workdb");
            Intrinsics.checkNotNullExpressionValue(oldPath, "context.getDatabasePath(WORK_DATABASE_NAME)");
            // The target keeps the same file name; only the directory changes.
            File newPath = new File(context.getNoBackupFilesDir(), "androidx.work.workdb");
            String[] extraSuffixes = DatabaseSuffixes.EXTRA_FILES;
            int capacity = MapsKt.mapCapacity(extraSuffixes.length);
            // mapCapacity sizes the map for the number of suffixes at the default load factor,
            // with a floor of 16.
            LinkedHashMap linkedHashMap = new LinkedHashMap(capacity < 16 ? 16 : capacity);
            for (String suffix : extraSuffixes) {
                // The suffix is appended to the full path string, not just to the name, so oldPath
                // plus S maps to newPath plus S.
                File oldFile = new File(oldPath.getPath() + suffix);
                File newFile = new File(newPath.getPath() + suffix);
                linkedHashMap.put(oldFile, newFile);
            }
            Pair pair = new Pair(oldPath, newPath);
            Map map;
            // With no suffixes only the main file moves. Otherwise the main file is put in last,
            // so insertion order renames the companion files before the database itself.
            if (linkedHashMap.isEmpty()) {
                map = MapsKt.mapOf(pair);
            } else {
                LinkedHashMap allFiles = new LinkedHashMap(linkedHashMap);
                map = allFiles;
                allFiles.put(oldPath, newPath);
            }
            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                File source = (File) entry.getKey();
                File destination = (File) entry.getValue();
                // Sources that do not exist are skipped, so missing companion files raise no
                // error.
                if (source.exists()) {
                    // An existing destination is only looked at here, and the rename below is
                    // attempted either way.
                    if (destination.exists()) {
                        Logger existsLogger = Logger.get();
                        String[] existsSuffixes = DatabaseSuffixes.EXTRA_FILES;
                        destination.toString();
                        existsLogger.getClass();
                    }
                    boolean renameTo = source.renameTo(destination);
                    source.toString();
                    destination.toString();
                    Logger renameLogger = Logger.get();
                    String[] renameSuffixes = DatabaseSuffixes.EXTRA_FILES;
                    renameLogger.getClass();
                }
            }
        }
    }
}
