package app.sharing;

/**
 * Turns a stored "app_sharing_mode" value (0 off, 1, 2) into its sharing mode code, the value plus
 * one; ModeUtil.getValue goes back.
 */
public final class SharingModeConverter {

    private SharingModeConverter() {
    }

    public static int fromValue(int value) {
        return value + 1;
    }
}
