// Stand-in for the Tapjoy SDK (com.tapjoy): a placement with no content; a request succeeds and
// no content ever becomes ready.
package com.tapjoy;

public class TJPlacement {

    private final String name;
    private final TJPlacementListener listener;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    public void requestContent() {
        Tapjoy.record("requestContent " + name);
        // Called at once on the calling thread, while the SDK answers later.
        listener.onRequestSuccess(this);
    }

    public boolean isContentAvailable() {
        return false;
    }

    public boolean isContentReady() {
        return false;
    }

    /** There is no content to show. */
    public void showContent() {
    }
}
