package app.wifi2;

public final class ConnectionCheckTask implements Runnable {
    public final LocalServer session;
    public final int generation;
    public final int mode;

    @Override
    public void run() {
        synchronized (session.connections) {
            // only act if no newer check was scheduled in the meantime
            if (generation == session.generation) {
                if (session.connections.isEmpty()) {
                    session.stop(true);
                    if (mode == 2) session.service.listener.onIdle(session.service);
                }
                session.pendingStop = true;
            }
        }
    }

    public ConnectionCheckTask(LocalServer server, int generation, int m) {
        this.session = server;
        this.generation = generation;
        this.mode = m;
    }
}
