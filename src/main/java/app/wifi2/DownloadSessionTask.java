package app.wifi2;


import java.io.IOException;
import java.net.Socket;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public final class DownloadSessionTask implements Runnable {
    public final LocalServer session;
    public final Socket socket;
    public final String peerName;
    public final int mode;

    @Override
    public void run() {
        LocalServer server = session;

        final Socket socket = this.socket;
        final Date lastActivity = new Date();
        final LocalServer.StopFlag stopFlag = new LocalServer.StopFlag();
        Thread wifiListenerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] b = new byte[255];
                while (!stopFlag.stopRequested.get() && !socket.isClosed()) {
                    try {
                        if (socket.getInputStream().read(b) > 0 && new String(b, "UTF-8").startsWith("WAIT")) {
                            lastActivity.setTime(new Date().getTime());
                        }
                    } catch (IOException ignored) {
                    }
                }
            }
        });
        wifiListenerThread.start();
        server.wifiBridge.getSyncManager().connectToPeer(socket.getInetAddress(), server.service, false);

        Thread connectionCheckThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    if (!session.wifiBridge.getSyncManager().tryAcquireCheck(session.service, LocalServer.HANDSHAKE_TIMEOUT_MS) && stopFlag.stopRequested.get()) {
                        return;
                    }
                    // request a stop once the peer has been silent for more than 8 seconds
                    if ((System.currentTimeMillis() - lastActivity.getTime()) > TimeUnit.SECONDS.toMillis(8)) {
                        stopFlag.stopRequested.set(true);
                    } else {
                        stopFlag.stopRequested.set(false);
                    }
                    try {
                        Thread.sleep(LocalServer.POLL_INTERVAL_MS);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        });
        connectionCheckThread.start();
        try {
            connectionCheckThread.join();
        } catch (InterruptedException ignored) {
        }
        LocalServer.closeConnection(server, socket, peerName, mode);
        try {
            wifiListenerThread.join();
        } catch (InterruptedException ignored) {
        }
        server.service.postDelayedTask(new Runnable() {
            @Override
            public void run() {
                session.wifiBridge.getSyncManager().busy = true;
            }
        }, (int) WifiApManager.RELEASE_DELAY_MS);

    }

    public DownloadSessionTask(LocalServer session, Socket socket, String peerName, int mode) {
        this.session = session;
        this.socket = socket;
        this.peerName = peerName;
        this.mode = mode;
    }
}
