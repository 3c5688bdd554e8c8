package com;


/** Opens the owner's URI with platformRequest. */
final class UrlLaunchTask implements Runnable {
    private final ScreenRenderer owner;

    UrlLaunchTask(ScreenRenderer owner) {
        this.owner = owner;
    }

    /**
     * Any exception from platformRequest is swallowed, so run never throws to its caller.
     */
    public final void run() {
        try {
            owner.app.platformRequest(owner.moreGamesUri);
        } catch (Exception e) {
            // silently fail
        }
    }
}
