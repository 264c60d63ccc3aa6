package app.ui;

import app.showcase.ShowcasePrompt;

/**
 * Adds no methods, so the prompt listener's own defaults apply.
 */
public final class PlaceholderListener implements ShowcasePrompt.Listener {
}
