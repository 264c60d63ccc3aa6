/*
 * Runs a self-repeating Wi-Fi search loop on its own handler thread, and stretches or shrinks its
 * interval with user activity. The constructor starts the thread and posts the first SearchTask.
 * Each SearchTask queues message 272346, and handleMessage answers it by posting the next
 * SearchTask, so the loop keeps itself going. MinDelayTask and ResetDelayTask switch searchDelay
 * between the long and short values, and onActivity ends a back-off phase.
 */
package app.wifi2;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import core.AppContext;
import de.norlalor.VidemicService;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public final class AdaptiveSearch {
   public static final long SHORT_DELAY_MS;
   public static final long LONG_DELAY_MS;
   public static final long SEARCH_PERIOD_MS;
   public static final long ACTIVITY_TIMEOUT_MS;
   public static final long RESPONSE_DELAY_MS;
   public final VidemicService service;
   public final AppContext wifiBridge;
   public SearchHandler handler;
   /**
    * Base gap in ms between searches. SearchTask adds jitter to it, and the posted tasks set it to
    * SHORT_DELAY_MS or LONG_DELAY_MS on the handler thread.
    */
   public long searchDelay;
   /**
    * True while searches run at the long interval after inactivity; onActivity clears it.
    */
   public boolean backingOff;
   /**
    * Wall-clock deadline in ms. Once it has passed while the screen is off, SearchTask enters
    * back-off and moves the deadline ten minutes ahead.
    */
   public long nextSearchAt;

   static {
      TimeUnit unit = TimeUnit.SECONDS;
      SHORT_DELAY_MS = unit.toMillis(15L);
      LONG_DELAY_MS = unit.toMillis(80L);
      unit.toMillis(30L);
      SEARCH_PERIOD_MS = unit.toMillis(4L);
      ACTIVITY_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(10L);
      RESPONSE_DELAY_MS = unit.toMillis(20L);
   }

   public AdaptiveSearch(VidemicService service, AppContext wifiBridge) {
      this.searchDelay = SHORT_DELAY_MS;
      this.backingOff = false;
      this.nextSearchAt = 0L;
      this.service = service;
      this.wifiBridge = wifiBridge;
      HandlerThread thread = new HandlerThread("AdaptiveSearch Thread");
      thread.start();
      this.handler = new SearchHandler(thread.getLooper());
      wifiBridge.resetScan();
      this.scheduleSearch();
      this.nextSearchAt = (new Date()).getTime() + ACTIVITY_TIMEOUT_MS;
   }

   public final void onActivity() {
      this.wifiBridge.resetScan();
      this.nextSearchAt = (new Date()).getTime() + ACTIVITY_TIMEOUT_MS;
      if (this.backingOff) {
         this.backingOff = false;
         this.service.acquireWakeLock();
         if (this.handler != null) {
            long delay = this.searchDelay;
            // The reset is needed only when the interval was stretched. It also cancels the
            // pending tick, so the short delay applies at once instead of after up to about 82 s.
            if (delay != SHORT_DELAY_MS) {
               this.handler.post(new ResetDelayTask(this));
            }
         }
      }

   }

   public final void scheduleSearch() {
      if (this.handler != null) {
         this.handler.postDelayed(new SearchTask(this), 0L);
      }

   }

   public final class SearchHandler extends Handler {
      public SearchHandler(Looper looper) {
         super(looper);
      }

      @Override
      public final void handleMessage(Message message) {
         // Only this tick code restarts the loop; SearchTask sends it and ResetDelayTask removes
         // it.
         if (message.what == 272346) {
            AdaptiveSearch.this.scheduleSearch();
         }

      }
   }
}
