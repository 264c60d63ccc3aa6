/*
 * Business mode setup screen: the claim-event and create-event buttons go to their listeners, and
 * the channel pin field is prefilled from the videmic_last_channel_pin preference. When advertiser
 * tags are already stored, onCreate launches a GlobalScope coroutine, SetupFlowContinuation. It
 * hops to the IO dispatcher and runs AdvertiserSetupContinuation, which calls startAdvertiserFlow.
 * That static method turns on ad mode, creates an advertiser user id if none is stored, syncs
 * channel videos and replaces the task with AdvertiserActivity.
 */
package de.talbelor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import app.ui.ChannelOnboardingClickListener;
import app.ui.ClaimEventClickListener;

import app.db.User;

import com.google.android.material.button.MaterialButton;

import de.talbelor.R;
import de.talbelor.VidemicApplication;

import kotlin.ResultKt;

import kotlinx.coroutines.CoroutineScope;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;

import java.util.LinkedHashMap;

import app.helpers.AppPrefs;

import app.tracking.TrackingController;

import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.jvm.functions.Function2;

import kotlin.coroutines.Continuation;

import kotlin.Unit;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class ChannelModeSetupActivity extends AppCompatActivity {
    public ChannelModeSetupActivity() {
        super(R.layout.activity_business_mode_setup);
    }

    @Override
    public final void onCreate(Bundle ob) {
        super.onCreate(ob);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setTitle(R.string.videmic_business_mode_setting);

        ((MaterialButton) findCachedView(R.id.button_claim_event)).setOnClickListener(new ClaimEventClickListener(this));

        // A null default means no pin was saved, in which case the field keeps its layout text.
        String lastUsedChannelPin = AppPrefs.getPrefs(VidemicApplication.instance).getString("videmic_last_channel_pin", null);

        if (lastUsedChannelPin != null) {
            ((EditText) findCachedView(R.id.business_mode_id)).setText(lastUsedChannelPin);
        }

        ((MaterialButton) findCachedView(R.id.button_business_create_event)).setOnClickListener(new ChannelOnboardingClickListener(this));

        // A user who already has advertiser tags leaves this screen right away: the coroutine
        // leads to startAdvertiserFlow, which finishes the activity.
        if (AppPrefs.getAdvertiserTags().size() > 0) {
            BuildersKt.launch(GlobalScope.INSTANCE, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new SetupFlowContinuation(null));
        }
    }

    /**
     * Stores ad mode, and a newly generated advertiser id when the stored one is empty, before
     * syncing channel videos and switching to AdvertiserActivity.
     */
    public static final void startAdvertiserFlow(final ChannelModeSetupActivity activity, final TrackingController tracking) {
        AppPrefs.INSTANCE.getClass();
        AppPrefs.setAdMode(true);

        String advertiserUserId = AppPrefs.getAdvertiserUserId();

        // An empty stored id means none exists yet. The new one is written with apply, which
        // updates the in-memory preferences at once and persists to disk in the background.
        if (advertiserUserId.length() == 0) {
            char[] alphabet = User.ALPHABET;
            String generatedId = User.IdGenerator.generate(true);
            AppPrefs.editPrefs().putString("videmic_advertiser_user_id", generatedId).apply();
        }

        tracking.syncChannelVideos();

        Intent intent = new Intent(activity, AdvertiserActivity.class);
        // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK and 32768 is FLAG_ACTIVITY_CLEAR_TASK.
        // Together they clear the current task, so AdvertiserActivity becomes its root and back
        // does not return here.
        intent.addFlags(268435456);
        intent.addFlags(32768);
        activity.startActivity(intent);
        activity.finish();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public static final int UNUSED_INDEX;

    static {
        UNUSED_INDEX = 0;
    }

    public final LinkedHashMap viewCache = new LinkedHashMap<>();

    public final View findCachedView(int id) {
        LinkedHashMap map = viewCache;
        View view = (View) map.get(id);
        if (view == null) {
            view = findViewById(id);
            if (view != null) {
                map.put(id, view);
            } else {
                view = null;
            }
        }
        return view;
    }

    /**
     * Outer coroutine launched from onCreate. It captures the enclosing activity and hands the
     * work to AdvertiserSetupContinuation.
     */
    @DebugMetadata(c = "de.talbelor.activities.ChannelModeSetupActivity$onCreate$4", f = "ChannelModeSetupActivity.kt", l = {}, m = "invokeSuspend")
    final class SetupFlowContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
        @Override
        public final Object invoke(Object scope, Object continuation) {
            return ((SetupFlowContinuation) (Object) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
        }

        @Override
        public final Object invokeSuspend(Object object) {
            ResultKt.throwOnFailure(object);
            // The actual work runs in AdvertiserSetupContinuation on
            // Dispatchers.IO. As a tail call, its result goes to this lambda's completion.
            return BuildersKt.withContext(Dispatchers.getIO(), new AdvertiserSetupContinuation(ChannelModeSetupActivity.this, null), getCompletion());
        }

        public SetupFlowContinuation(Continuation completion) {
            super(2, completion);
        }

        @Override
        public final Continuation create(Object key, Continuation it) {
            // Each start gets a new instance bound to the given completion, the same pattern used
            // by AdvertiserSetupContinuation.
            return (Continuation) new SetupFlowContinuation(it);
        }
    }
}
