package de.talbelor;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * ThumbnailUtils asks the retriever for a scaled frame with bitmap options, a call Robolectric's
 * retriever shadow lacks (it then returns no frame). This answers it as a device does: the frame
 * registered for that time, scaled to the size asked for. Registered for every test in
 * robolectric.properties.
 */
@Implements(MediaMetadataRetriever.class)
public class ScaledVideoFrameShadow extends ShadowMediaMetadataRetriever {

    @Implementation(minSdk = Build.VERSION_CODES.R)
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight,
            MediaMetadataRetriever.BitmapParams params) {
        Bitmap frame = getFrameAtTime(timeUs, option);
        return frame == null ? null : Bitmap.createScaledBitmap(frame, dstWidth, dstHeight, true);
    }
}
