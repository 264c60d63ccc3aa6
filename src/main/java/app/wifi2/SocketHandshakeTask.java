package app.wifi2;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public final class SocketHandshakeTask implements Runnable {
    public final LocalServer session;
    public final Socket socket;
    public final String peerName;
    public final int mode;

    @Override
    public void run() {
        Socket socket = this.socket;
        LocalServer server = session;

        byte[] b = new byte[255];
        int status = 1;
        try {
            if (!server.service.isWifiRequired()) {
                status = server.wifiBridge.getSyncManager().syncWithPeer(socket.getInetAddress(), server.service);
            }
            // status 4 starts a download session
            if (status == 4) {
                socket.getOutputStream().write("DOWNLOAD".getBytes("UTF-8"));
            } else {
                socket.getOutputStream().write("DONE".getBytes("UTF-8"));
                InputStream in = socket.getInputStream();
                in.read(b);
            }
        } catch (IOException ignored) {
            status = 1;
        }

        if (status == 4) {
            WifiState.setSuspendFor(WifiApManager.AP_TIMEOUT);
            server.stateStore.p2pManager.apMode = 5;
            new Thread(new DownloadSessionTask(server, socket, peerName, mode)).start();
        } else {
            LocalServer.closeConnection(server, socket, peerName, mode);
        }
    }

    public SocketHandshakeTask(LocalServer session, Socket socket, String peerName, int mode) {
        this.session = session;
        this.socket = socket;
        this.peerName = peerName;
        this.mode = mode;
    }
}
