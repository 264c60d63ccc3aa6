package app.ui;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

/**
 * Adds no behaviour of its own: the prompt's state changes need no handling here.
 */
public final class PlaceholderListener implements MaterialTapTargetPrompt.PromptStateChangeListener {
    @Override
    public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {
        // The prompt dismisses itself; nothing else follows from a state change.
    }
}
