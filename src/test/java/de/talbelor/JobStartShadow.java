package de.talbelor;

import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

/**
 * Android's part for work enqueued on a job (JobScheduler.enqueue, as JobIntentService does it),
 * which Robolectric's JobScheduler drops: the job runs as the system runs it, binding its service
 * (ServiceStartShadow creates it), starting the job through the service's IJobService binder and
 * handing out the job's work items through its callback until none is left, then unbinding. Work
 * enqueued while the job runs goes to the running job. The app enqueues only JobIntentService's
 * job, which has no constraints and a deadline of 0, so Android runs it at once. Registered in
 * robolectric.properties; TestVidemicApplication forgets the work of an earlier test.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class JobStartShadow extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    /** The work of each running job, by job id, that the job has not taken yet. */
    static final Map<Integer, Queue<JobWorkItem>> work = new HashMap<>();

    @Override
    @Implementation
    public int enqueue(JobInfo job, JobWorkItem item) {
        int result = super.enqueue(job, item);
        if (result != JobScheduler.RESULT_SUCCESS) {
            return result;
        }
        synchronized (work) {
            if (work.containsKey(job.getId())) {
                work.get(job.getId()).add(item);
                return result;
            }
            work.put(job.getId(), new ArrayDeque<>(java.util.List.of(item)));
        }
        new Handler(Looper.getMainLooper()).post(() -> run(job));
        return result;
    }

    private void run(JobInfo job) {
        Context app = RuntimeEnvironment.getApplication();
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                try {
                    IJobService.Stub.asInterface(service).startJob(new JobParameters(callback(job.getId(), this), null, job.getId(),
                            job.getExtras(), job.getTransientExtras(), null, 0, false, false, false, null, null, null));
                } catch (RemoteException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        app.bindService(new Intent().setComponent(job.getService()), connection, Context.BIND_AUTO_CREATE);
    }

    /** The system's side of a running job: its next work item, and the end of the job once none is left. */
    private static IBinder callback(int jobId, ServiceConnection connection) {
        Binder binder = new Binder();
        IJobCallback callback = (IJobCallback) Proxy.newProxyInstance(IJobCallback.class.getClassLoader(),
                new Class<?>[]{IJobCallback.class}, (proxy, method, args) -> {
                    if (method.getName().equals("asBinder")) {
                        return binder;
                    } else if (!method.getName().equals("dequeueWork")) {
                        return method.getReturnType() == boolean.class ? true : null;
                    }
                    synchronized (work) {
                        Queue<JobWorkItem> queue = work.get(jobId);
                        JobWorkItem next = queue == null ? null : queue.poll();
                        if (next == null && queue != null) {
                            work.remove(jobId);
                            new Handler(Looper.getMainLooper()).post(() ->
                                    RuntimeEnvironment.getApplication().unbindService(connection));
                        }
                        return next;
                    }
                });
        binder.attachInterface(callback, IJobCallback.class.getName());
        return binder;
    }
}
