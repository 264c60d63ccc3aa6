/*
 * Coroutine body launched from AdvertiserStartListener in the global scope. It blocks its own
 * thread while ApplianceModeSetupJob runs on the IO dispatcher, then returns that job's result.
 */
package app.ui;

import de.talbelor.activities.BusinessModeNicknameActivity;

import kotlin.coroutines.Continuation;
import kotlin.ResultKt;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Dispatchers;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.Unit;

@DebugMetadata(c = "de.talbelor.activities.BusinessModeNicknameActivity$prepareApplianceMode$1",
        f = "BusinessModeNicknameActivity.kt",
        l = {},
        m = "invokeSuspend")
public final class PrepareApplianceModeJob extends SuspendLambda implements Function2<Object, Object, Object> {

    /**
     * The activity.
     */
    public final BusinessModeNicknameActivity activity;

    /**
     * Instantiates a new prepare appliance mode job.
     *
     * @param activity   the activity
     * @param completion the completion
     */
    public PrepareApplianceModeJob(BusinessModeNicknameActivity activity, Continuation<? super PrepareApplianceModeJob> completion) {
        super(2, (Continuation) completion);
        this.activity = activity;
    }

    // Creates a fresh copy for the same activity, tied to the given continuation, as coroutine
    // start-up expects.
    @Override
    public final Continuation<Unit> create(Object obj, Continuation<?> dVar) {
        return (Continuation<Unit>) (Continuation) new PrepareApplianceModeJob(activity, (Continuation) dVar);
    }

    // Called by the coroutine machinery; builds a new instance and runs its body at once with
    // Unit.
    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((PrepareApplianceModeJob) (Object) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Stops with the carried exception if the resume value is a failure.
        ResultKt.throwOnFailure(obj);
        try {
            // runBlocking waits until the sync finishes, so this coroutine's worker thread stays
            // occupied for the whole sync.
            return BuildersKt.runBlocking(Dispatchers.getIO(), new ApplianceModeSetupJob(activity, null));
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
