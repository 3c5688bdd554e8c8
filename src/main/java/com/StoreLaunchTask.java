package com;


/** Opens the renderer's request URL with platformRequest. */
final class StoreLaunchTask implements Runnable {
    private final ScreenRenderer owner;

    StoreLaunchTask(ScreenRenderer owner) {
        this.owner = owner;
    }

    /**
     * Any exception from platformRequest is swallowed, so run never throws to its caller.
     */
    public final void run() {
        try {
            owner.app.platformRequest(ScreenRenderer.requestUrl);
        } catch (Exception e) {
            // silently fail
        }
    }
}
