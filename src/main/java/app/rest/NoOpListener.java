/*
 * Empty VideoDownloadListener; it declares no members of its own.
 */
package app.rest;

public final class NoOpListener implements VideoDownloadTask.VideoDownloadListener {
}
