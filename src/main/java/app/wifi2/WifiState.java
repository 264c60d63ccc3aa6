/*
 * Static connection state shared by the Wi-Fi classes, with the class itself as the lock for most
 * accessors. setState keeps the timestamps in step with the state, and isConnected counts
 * CONNECTING as connected.
 */
package app.wifi2;

import java.util.Date;

public final class WifiState {
   public static ConnectionState state = ConnectionState.IDLE;
   public static long connectedSince = 0L;
   public static long connectingSince = 0L;
   public static long suspendUntil = 0L;
   public static String lastMessage = "";
   public static ServiceInfo currentInfo;
   public static String targetSsid;

   public static synchronized boolean isAccessPoint() {
      return state == ConnectionState.AP;
   }

   /**
    * Not synchronized. Maps currentInfo.type i to 1, f to 2 and anything else to 3, and throws if
    * currentInfo is null.
    */
   public static int getRoleCode() {
      if (currentInfo.type.equals("i")) {
         return 1;
      } else if (currentInfo.type.equals("f")) {
         return 2;
      } else {
         return 3;
      }
   }

   public static synchronized void setState(ConnectionState newState) {
      state.toString();
      newState.toString();
      state = newState;
      // CONNECTING stamps connectingSince. CONNECTED stamps connectedSince and zeroes
      // connectingSince. IDLE zeroes connectedSince. AP changes only the state.
      if (newState == ConnectionState.CONNECTING) {
         connectingSince = (new Date()).getTime();
      }

      if (newState == ConnectionState.CONNECTED) {
         connectedSince = (new Date()).getTime();
         connectingSince = 0L;
      }

      if (newState == ConnectionState.IDLE) {
         connectedSince = 0L;
      }

   }

   public static synchronized void setSuspendFor(long millis) {
      // Example: a call at time T with 5000 gives a suspendUntil of T + 5000.
      suspendUntil = (new Date()).getTime() + millis;
   }

   public static synchronized boolean isConnected() {
      ConnectionState current = state;
      return current == ConnectionState.CONNECTED || current == ConnectionState.CONNECTING;
   }

   public static synchronized ConnectionState getState() {
      return state;
   }

   public enum ConnectionState {
      IDLE,
      CONNECTING,
      CONNECTED,
      AP;
   }
}
