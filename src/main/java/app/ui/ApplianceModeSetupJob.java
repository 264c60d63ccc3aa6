/*
 * Coroutine body that runs one channel-video sync for the business-mode activity;
 * PrepareApplianceModeJob runs it on the IO dispatcher.
 */
package app.ui;

import de.talbelor.activities.BusinessModeNicknameActivity;

import app.tracking.TrackingController;
import kotlin.coroutines.Continuation;
import kotlin.ResultKt;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.Unit;

@DebugMetadata(c = "de.talbelor.activities.BusinessModeNicknameActivity$prepareApplianceMode$1$1",
        f = "BusinessModeNicknameActivity.kt",
        l = {},
        m = "invokeSuspend")
public final class ApplianceModeSetupJob extends SuspendLambda implements Function2<Object, Object, Object> {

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
        super(2, (Continuation) completion);
        this.activity = activity;
    }

    // Builds a fresh job for the same activity, attached to the given continuation; the scope
    // argument is ignored.
    @Override
    public final Continuation<Unit> create(Object obj, Continuation<?> dVar) {
        return (Continuation<Unit>) (Continuation) new ApplianceModeSetupJob(activity, (Continuation) dVar);
    }

    // Entry point the coroutine machinery calls with the scope and continuation: it creates a new
    // instance and runs its body straight away.
    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((ApplianceModeSetupJob) (Object) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Rethrows if the value passed in carries a failure, instead of running the sync.
        ResultKt.throwOnFailure(obj);
        // The sync runs in one step with no suspension point, so the body finishes in a single
        // call.
        new TrackingController(activity).syncChannelVideos();
        return Unit.INSTANCE;
    }
}
