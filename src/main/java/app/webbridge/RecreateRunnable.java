/*
 * Task posted to MainActivity's handler that recreates the activity unless its destroyed flag is
 * set; every kind value runs the same steps.
 */
package app.webbridge;

import com.evrevik.browser.MainActivity;

public final class RecreateRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public RecreateRunnable(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                // The flag is read when the task runs, because the activity may be destroyed
                // between posting and running.
                if (this.activity.destroyed) {
                    return;
                }
                this.activity.recreate();
                return;
            default:
                if (this.activity.destroyed) {
                    return;
                }
                this.activity.recreate();
                return;
        }
    }
}
