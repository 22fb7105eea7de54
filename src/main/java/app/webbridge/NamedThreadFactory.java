/*
 * Creates daemon threads whose names are picked by kind: 0 browser-account, 1 browser-download, 2
 * browser-io, 3 browser-http, 4 browser-http-timer, and any other value browser-pdf.
 */
package app.webbridge;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        // Every branch marks its thread as a daemon, so a running thread never keeps the process
        // from exiting; only the name differs between cases.
        switch (this.kind) {
            case 0:
                Thread thread2 = new Thread(runnable, "browser-account");
                thread2.setDaemon(true);
                return thread2;
            case 1:
                Thread thread3 = new Thread(runnable, "browser-download");
                thread3.setDaemon(true);
                return thread3;
            case 2:
                Thread thread4 = new Thread(runnable, "browser-io");
                thread4.setDaemon(true);
                return thread4;
            case 3:
                Thread thread5 = new Thread(runnable, "browser-http");
                thread5.setDaemon(true);
                return thread5;
            case 4:
                Thread thread6 = new Thread(runnable, "browser-http-timer");
                thread6.setDaemon(true);
                return thread6;
            default:
                Thread thread7 = new Thread(runnable, "browser-pdf");
                thread7.setDaemon(true);
                return thread7;
        }
    }
}
