/*
 * Performs one round of the adaptive search loop on the handler thread. It first queues the next
 * tick, then chooses between normal and backed-off pacing. Finally it asks the service and
 * AppContext to check Wi-Fi, and to start a client when peers are pending.
 */
package app.wifi2;

import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import core.AppContext;
import de.norlalor.VidemicService;

import java.util.Random;
import java.util.concurrent.TimeUnit;

public final class SearchTask implements Runnable {
   public final AdaptiveSearch owner;

   @Override
   public final void run() {
      AdaptiveSearch search = this.owner;
      long delay = search.searchDelay;
      long period = AdaptiveSearch.SEARCH_PERIOD_MS;

      // random jitter in [0, period) around the current search delay
      long offset;
      long value;
      long bound;
      // Draws a non-negative long by clearing the sign bit, and rejects draws whose block would
      // overflow, so that value % period is uniform.
      do {
         long shifted = (new Random()).nextLong() << 1;
         value = shifted >>> 1;
         offset = value % period;
         bound = period - 1L;
      } while(bound + (value - offset) < 0L);

      // Centres the jitter on searchDelay. With 15000 and a period of 4000 the wait is 13000 to
      // 16999 ms; with 80000 it is 78000 to 81999 ms.
      offset = delay - period / 2L + offset;
      if (search.handler != null) {
         Handler handler = search.handler;
         Message message = handler.obtainMessage(272346);
         // Queues the next tick before any of the work below.
         search.handler.sendMessageDelayed(message, offset);
      }

      search.service.sendMessage(10);
      VidemicService service = search.service;
      AppContext bridge = search.wifiBridge;
      if (service.isWifiRequired()) {
         if (search.handler != null) {
            search.handler.post(new MinDelayTask(search));
         }
      } else {
         PowerManager powerManager = (PowerManager)service.getSystemService("power");
         if (!search.backingOff) {
            bridge.resetScan();
         }

         // Back-off starts only when the deadline has passed and the screen is not interactive,
         // and it pushes the deadline ten more minutes ahead.
         if (System.currentTimeMillis() > search.nextSearchAt && !powerManager.isInteractive()) {
            search.nextSearchAt = System.currentTimeMillis() + AdaptiveSearch.ACTIVITY_TIMEOUT_MS;
            if (search.handler != null) {
               search.handler.post(new MinDelayTask(search));
            }

            search.backingOff = true;
         }
      }

      bridge.checkWifiStatus();
      service.sendMessage(16);
      if (service.isWifiRequired()) {
         service.sendMessage(6);
         service.sendMessage(18);
      } else {
         bridge.refreshNetworks();
         if (!bridge.getPendingPeers(1).isEmpty() && bridge.canStartClient(service)) {
            // While backing off, the service keeps a wake lock and gets message 2 again after 5 s
            // and 15 s, plus message 12 after 20 s.
            if (search.backingOff) {
               service.acquireWakeLock();
               TimeUnit unit = TimeUnit.SECONDS;
               service.scheduleMessage(2, unit.toMillis(5L));
               service.scheduleMessage(2, unit.toMillis(15L));
            }

            service.sendMessage(2);
            if (search.backingOff) {
               service.scheduleMessage(12, AdaptiveSearch.RESPONSE_DELAY_MS);
            }
         } else {
            bridge.handleNoPeers();
         }
      }

   }

   public SearchTask(AdaptiveSearch adaptiveSearch) {
      this.owner = adaptiveSearch;
   }
}
