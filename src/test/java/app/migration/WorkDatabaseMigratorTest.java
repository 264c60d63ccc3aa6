package app.migration;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorkDatabaseMigratorTest {
    @Test
    public void movesWorkDatabaseFilesToNoBackupFolder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File db = context.getDatabasePath("androidx.work.workdb");
        db.getParentFile().mkdirs();
        assertTrue(db.createNewFile());
        assertTrue(new File(db.getPath() + "-wal").createNewFile());

        WorkDatabaseMigrator.migrateWorkDatabase(context);

        assertFalse(db.exists());
        assertTrue(new File(context.getNoBackupFilesDir(), "androidx.work.workdb").exists());
        assertTrue(new File(context.getNoBackupFilesDir(), "androidx.work.workdb-wal").exists());
    }
}
