package velmevio;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.StatFs;

import app.helpers.AppPrefs;
import app.storage.StorageUtils;

import java.io.File;

/**
 * Static helpers the app reaches under one name: the profile picture file, the camera consent
 * permissions, free-space checks, hex hashes and null-safe comparisons.
 */
public final class AvatarFiles {
    /**
     * The permissions the camera consent step asks for: recording needs the camera and the
     * microphone.
     */
    public static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    /**
     * Room one more live clip may take (up to 5 minutes at the highest resolution).
     */
    private static final long LIVE_CLIP_BYTES = 1024L * 1024L * 1024L;

    private AvatarFiles() {
    }

    /**
     * The own profile picture, the same file the profile screens show.
     */
    public static File getAvatarFile(Context context) {
        return AppPrefs.getProfileImageFile();
    }

    /**
     * True when every permission in PERMISSIONS is granted.
     */
    public static boolean hasPermissions(Context context) {
        for (String permission : PERMISSIONS) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the camera consent step may continue, that is when its permissions are granted.
     */
    public static boolean hasAccess(Context context) {
        return hasPermissions(context);
    }

    /**
     * True when the free space cannot hold the given number of bytes.
     */
    public static boolean isStorageFull(Context context, long bytes) {
        return StorageUtils.isStorageFull(context, bytes);
    }

    /**
     * True when less than the given number of bytes is free.
     */
    public static boolean isStorageLow(Context context, long minFreeBytes) {
        return new StatFs(context.getFilesDir().getPath()).getAvailableBytes() < minFreeBytes;
    }

    /**
     * True when live clipping must stop after the current clip, because the free space could not
     * hold another clip plus the given reserve.
     */
    public static boolean isDue(Context context, long reserveBytes) {
        return isStorageLow(context, LIVE_CLIP_BYTES + reserveBytes);
    }

    /**
     * Lower-case hex digits of the bytes, two a byte.
     */
    public static String toHashString(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(Character.forDigit((b >> 4) & 0xF, 16));
            builder.append(Character.forDigit(b & 0xF, 16));
        }
        return builder.toString();
    }

    /**
     * Null-safe natural order: null comes first.
     */
    public static <T extends Comparable<?>> int compareValues(T a, T b) {
        return kotlin.comparisons.ComparisonsKt.compareValues(a, b);
    }
}
