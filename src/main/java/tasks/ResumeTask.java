package tasks;

import app.webbridge.AccountTask;

import com.evrevik.browser.MainActivity;

/**
 * Mode 7: the account keep-alive check. It hands AccountTask mode 1 (refresh when the access token
 * has less than 900 seconds left) to the account executor and checks again in five minutes while
 * the activity stays resumed.
 */
public final class ResumeTask implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public ResumeTask(int mode, MainActivity activity) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity a = activity;
        a.account.executor.execute(new AccountTask(a.account, 1));
        a.mainHandler.removeCallbacks(this);
        a.mainHandler.postDelayed(this, 300000L);
    }
}
