/*
 * Ends one server-side peer connection: it sends DONE, waits for one reply or end of stream, then
 * calls LocalServer.closeConnection with reason 3. That call sends DONE a second time, closes the
 * socket and removes peerName from the list, and with reason 3 it never stops the server.
 */
package app.wifi2;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Date;

public final class SocketCloseTask implements Runnable {
   public final String peerName;
   public final LocalServer server;
   public final Socket socket;

   @Override
   public final void run() {
      Socket socket = this.socket;
      new Date().getTime();

      try {
         OutputStream out = socket.getOutputStream();
         StringBuilder builder = new StringBuilder();
         builder.append("DONE");
         out.write(builder.toString().getBytes("UTF-8"));
         byte[] response = new byte[255];
         socket.getInputStream().read(response);
      } catch (IOException ignored) {
      }

      LocalServer.closeConnection(this.server, socket, this.peerName, 3);
   }

   public SocketCloseTask(LocalServer wifiServer, Socket socket, String peerName) {
      this.server = wifiServer;
      this.socket = socket;
      this.peerName = peerName;
   }
}
