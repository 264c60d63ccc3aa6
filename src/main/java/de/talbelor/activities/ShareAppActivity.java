/*
 * Shows the shared app chooser from ShareVideoActivity2 with a fixed list of messaging and social
 * packages. Picking one sends a plain-text invite link straight to that package, logs an invite
 * event, dismisses the chooser dialog and finishes.
 */
package de.talbelor.activities;

import android.content.Intent;

import app.analytics.EventLogger;

import de.talbelor.R;
import de.talbelor.VidemicApplication;

import kotlin.collections.CollectionsKt;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.ui.ShareVideoActivity2;

public class ShareAppActivity extends ShareVideoActivity2 {

    @Override
    public final int getTitleResId() {
        return R.string.share_app_label;
    }

    @Override
    public final List<String> getPackageNames() {
        // The eight candidate packages, in this order.
        return CollectionsKt.listOf(new String[]{"com.whatsapp", "org.telegram.messenger", "com.facebook.orca", "com.tencent.mm", "com.snapchat.android"
                , "com.vkontakte.android", "com.facebook.katana", "com.twitter.android"});
    }

    @Override
    public final void onAppSelected(String targetPackage) {
        try {
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", this.getString(R.string.share_app_link));
            // Targets the chosen package directly; startActivity throws ActivityNotFoundException
            // if no activity there accepts the intent.
            intent.setPackage(targetPackage);
            this.startActivity(intent);
            EventLogger eventLogger = VidemicApplication.instance.metrics;
            JSONObject event = new JSONObject();
            // The same Type and Method values are logged for every target package.
            event.put("Type", "Invite");
            event.put("Method", "SMS");
            eventLogger.appendToLog(event);
            dialog.dismiss();
            finish();
        } catch (JSONException e) {
            // A JSONException from put is rethrown as is, without wrapping.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception unchanged, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original exception propagates unchanged; the
        // RuntimeException return type only lets callers write "throw".
        throw (T) thrown;
    }
}
