/*
 * Converts between integer codes and service type names in both directions, and parses a second,
 * unrelated set of apostrophe mode names; its invoke only casts the listener to AnalyticsListener.
 * nameOf and fromName are inverses over codes 1 to 3.
 */
package playback.analytics;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation;
import com.google.android.exoplayer2.util.ListenerSet;

public final class VkServiceActivityType implements ListenerSet.Event {

    public VkServiceActivityType(AnalyticsListener.EventTime eventTime, Format trackOutput, DecoderReuseEvaluation format) {
    }

    @Override
    public void invoke(Object listener) {
        ((AnalyticsListener) listener).getClass();
    }

    /**
     * 1 is Authorization, 2 Captcha, 3 Validation; other codes throw a NullPointerException.
     */
    public static String nameOf(int type) {
        switch (type) {
            case 1:
                return "Authorization";
            case 2:
                return "Captcha";
            case 3:
                return "Validation";
            default:
                throw null;
        }
    }

    /**
     * Exact, case-sensitive match: "Captcha" gives 2 but "captcha" throws IllegalArgumentException
     * whose message ends with the given name; null fails first with its own message.
     */
    public static int fromName(String name) {
        if (name == null) {
            throw new NullPointerException("Name is null");
        }
        if (name.equals("Authorization")) {
            return 1;
        }
        if (name.equals("Captcha")) {
            return 2;
        }
        if (name.equals("Validation")) {
            return 3;
        }
        throw new IllegalArgumentException("No enum constant com.vk.sdk.VKServiceActivity.VKServiceType.".concat(name));
    }

    /**
     * Separate code space from fromName: DOUBLE_OPTIONAL is 1 and DOUBLE_REQUIRED is 2, so a 1
     * from here and a 1 from fromName mean different things.
     */
    public static int fromApostropheName(String name) {
        if (name == null) {
            throw new NullPointerException("Name is null");
        }
        if (name.equals("DOUBLE_OPTIONAL")) {
            return 1;
        }
        if (name.equals("DOUBLE_REQUIRED")) {
            return 2;
        }
        throw new IllegalArgumentException("No enum constant com.ibm.icu.text.MessagePattern.ApostropheMode.".concat(name));
    }
}
