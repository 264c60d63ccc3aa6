/*
 * Runnable that does nothing; finishSession posts it with a 2000 ms delay.
 */
package app.wifi2;

public final class NoOpTask implements Runnable {
   @Override
   public final void run() {
   }
}
