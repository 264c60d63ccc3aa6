package net;

/**
 * Makes a new, unbound socket.
 */
public interface SocketFactory {
    Object create();
}
