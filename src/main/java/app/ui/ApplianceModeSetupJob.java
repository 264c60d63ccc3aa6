package app.ui;

import de.talbelor.activities.BusinessModeNicknameActivity;

import app.tracking.TrackingController;
import continuations.Continuation;
import coroutines.ChannelSubscriptions;
import functions.Function2;
import scopes.CoroutineScope;
import suspending.DebugMetadata;
import suspending.SuspendLambda;
import units.Unit;

/**
 * Inner step of appliance mode preparation. It syncs channel videos on whichever dispatcher runs
 * it.
 */
@DebugMetadata(c = "de.talbelor.activities.BusinessModeNicknameActivity$prepareApplianceMode$1$1",
        f = "BusinessModeNicknameActivity.kt",
        l = {},
        m = "invokeSuspend")
public final class ApplianceModeSetupJob extends SuspendLambda implements Function2 {

    /**
     * The activity.
     */
    public final BusinessModeNicknameActivity activity;

    /**
     * Instantiates a new appliance mode setup job.
     *
     * @param activity   the activity
     * @param completion the completion
     */
    public ApplianceModeSetupJob(BusinessModeNicknameActivity activity, Continuation<? super ApplianceModeSetupJob> completion) {
        super(completion);
        this.activity = activity;
    }

    @Override
    public final Continuation<Unit> create(Object obj, Continuation<?> dVar) {
        return (Continuation<Unit>) (Continuation) new ApplianceModeSetupJob(activity, (Continuation) dVar);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((ApplianceModeSetupJob) (Object) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ChannelSubscriptions.throwOnFailure(obj);
        // A new TrackingController is built for each run, bound to the activity.
        new TrackingController(activity).syncChannelVideos();
        // Unit becomes the result that the caller's runBlocking returns.
        return Unit.INSTANCE;
    }
}
