package workdb;

/**
 * Files SQLite keeps beside a database, named by appending these suffixes to its path.
 */
public final class DatabaseSuffixes {
    public static final String[] EXTRA_FILES = {"-journal", "-shm", "-wal"};

    private DatabaseSuffixes() {
    }
}
