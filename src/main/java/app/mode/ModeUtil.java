package app.mode;

/**
 * Modes are stored as int codes, each the ordinal of its mode plus one (0 stands for none).
 */
public final class ModeUtil {

    private ModeUtil() {
    }

    public static int ordinal(int mode) {
        return mode - 1;
    }

    /** The 0-based code of a mode, as the switches over it count. */
    public static int getModeCode(int mode) {
        return mode - 1;
    }

    /** The role code of a peer (1 "i", 2 "f", 3 other) as the 0-based case of the client's switch. */
    public static int fromPort(int role) {
        return role - 1;
    }

    /** The stored preference value of a mode: the inverse of SharingModeConverter.fromValue. */
    public static int getValue(int mode) {
        return mode - 1;
    }

    public static boolean matches(int mode, int other) {
        return mode == other;
    }

    /** The codes of all modes of a kind with count members. */
    public static int[] values(int count) {
        int[] codes = new int[count];
        for (int i = 0; i < count; i++) {
            codes[i] = i + 1;
        }
        return codes;
    }

    /**
     * The advertiser sharing mode as its action, the mode less one as the other mappings: 3
     * (lock) gives 2, the lock screen; 1 (sharing) gives 0, no action.
     */
    public static int resolveMode(int sharingMode) {
        return sharingMode - 1;
    }
}
