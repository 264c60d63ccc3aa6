/*
 * Coroutine body that switches the given ChannelModeSetupActivity into advertiser mode by calling
 * startAdvertiserFlow with a new TrackingController built on that activity. SetupFlowContinuation
 * runs it through withContext on the IO dispatcher. For each start, create makes a fresh copy
 * bound to the same activity, and invoke chains create with invokeSuspend.
 */
package de.talbelor.activities;

import kotlin.ResultKt;

import kotlinx.coroutines.CoroutineScope;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.jvm.functions.Function2;

import app.tracking.TrackingController;

@DebugMetadata(c = "de.talbelor.activities.ChannelModeSetupActivity$onCreate$4$1", f = "ChannelModeSetupActivity.kt", l = {}, m = "invokeSuspend")
public final class AdvertiserSetupContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((AdvertiserSetupContinuation) (Object) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object object) {
        // Rethrows if the coroutine was resumed with a failure result, so the advertiser flow is
        // not started on an error.
        ResultKt.throwOnFailure(object);
        boolean likeSyncPending = TrackingController.likeSyncPending;

        ChannelModeSetupActivity.startAdvertiserFlow(activity, new TrackingController(activity));
        return Unit.INSTANCE;
    }

    public AdvertiserSetupContinuation(ChannelModeSetupActivity activity, Continuation completion) {
        super(2, completion);
        this.activity = activity;
    }

    @Override
    public final Continuation create(Object key, Continuation it) {
        return (Continuation) new AdvertiserSetupContinuation(activity, it);
    }

    public final ChannelModeSetupActivity activity;
}
