package app.webbridge;

import com.evrevik.browser.MainActivity;

public final class RecreateRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public RecreateRunnable(MainActivity mainActivity, int i) {
        this.kind = i;
        this.activity = mainActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = this.activity;
                if (mainActivity.destroyed) {
                    return;
                }
                mainActivity.recreate();
                return;
            default:
                MainActivity mainActivity2 = this.activity;
                if (mainActivity2.destroyed) {
                    return;
                }
                mainActivity2.recreate();
                return;
        }
    }
}
