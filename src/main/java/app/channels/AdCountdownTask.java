package app.channels;

import java.util.TimerTask;

/**
 * Counts the ad down once per run and switches to the skip control when it reaches zero.
 */
public final class AdCountdownTask extends TimerTask {

    /**
     * Shared with the fragment, whose adCountdown this task decrements.
     */
    public final VideoInfoFragment fragment;

    public AdCountdownTask(VideoInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override // java.util.TimerTask, java.lang.Runnable
    public final void run() {
        final VideoInfoFragment videoInfoFragment = this.fragment;
        // Once detached, the task stops instead of posting UI work to a missing activity.
        if (videoInfoFragment.getActivity() == null) {
            cancel();
            return;
        }
        // This runs on the Timer thread, and the UI reads the value later on the main thread.
        int countdown = videoInfoFragment.adCountdown - 1;
        videoInfoFragment.adCountdown = countdown;
        // When the countdown reaches 0, only this task is cancelled, not the fragment's Timer, and
        // the skip control is posted.
        if (countdown <= 0) {
            cancel();
            videoInfoFragment.requireActivity().runOnUiThread(new SkipAdRunnable(videoInfoFragment));
            return;
        }
        videoInfoFragment.requireActivity().runOnUiThread(new AdCounterUpdateRunnable(videoInfoFragment));
    }
}
