/*
 * Sets the owning AdaptiveSearch's searchDelay to LONG_DELAY_MS, which is 80 s; SearchTask posts
 * this to the search handler thread.
 */
package app.wifi2;

public final class MinDelayTask implements Runnable {
   public final AdaptiveSearch owner;

   @Override
   public final void run() {
      long delay = AdaptiveSearch.LONG_DELAY_MS;
      this.owner.searchDelay = delay;
   }

   public MinDelayTask(AdaptiveSearch adaptiveSearch) {
      this.owner = adaptiveSearch;
   }
}
