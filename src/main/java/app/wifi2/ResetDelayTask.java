/*
 * On the search handler thread, restores searchDelay to SHORT_DELAY_MS. It drops the pending tick
 * message so the old long wait cannot fire, then runs a search at once.
 */
package app.wifi2;

public final class ResetDelayTask implements Runnable {
   public final AdaptiveSearch owner;

   @Override
   public final void run() {
      long delay = AdaptiveSearch.SHORT_DELAY_MS;
      AdaptiveSearch search = this.owner;
      search.searchDelay = delay;
      if (search.handler != null) {
         search.handler.removeMessages(272346);
      }

      search.scheduleSearch();
   }

   public ResetDelayTask(AdaptiveSearch adaptiveSearch) {
      this.owner = adaptiveSearch;
   }
}
