/*
 * Runs a deferred flush of queued push events only if PushManager is still on the generation this
 * runnable was built for, so a flush scheduled by an older owner does nothing. Mode 0 checks only
 * the generation, and any other mode also needs a bridge.
 */
package app.webbridge;

/** Flushes queued push events unless a newer generation was started in the meantime. */
public final class FlushRunnable implements Runnable {
    public final int mode;
    public final int generation;

    public FlushRunnable(int generation, int mode) {
        this.mode = mode;
        this.generation = generation;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                if (this.generation == PushManager.generation) {
                    PushManager.flushPending();
                }
                return;
            }
            default:
                if (this.generation == PushManager.generation && PushManager.pushBridge != null) {
                    PushManager.flushPending();
                }
                return;
        }
    }
}
