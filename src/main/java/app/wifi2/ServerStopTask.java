/*
 * Sends message 9 to the service; DownloadHandshakeTask posts this 2000 ms after closing its
 * socket.
 */
package app.wifi2;

public final class ServerStopTask implements Runnable {
   public final ClientSession session;

   @Override
   public final void run() {
      this.session.service.sendMessage(9);
   }

   public ServerStopTask(ClientSession clientSession) {
      this.session = clientSession;
   }
}
