package predicates;

import java.util.Map;

import kotlin.jvm.functions.Function1;

/** Predicates for removeAll that drop entries which are too old at {@code now}, selected by {@code kind}. */
public final class ExpiredEntryPredicate implements Function1 {

    public final int kind;
    public final long now;

    public ExpiredEntryPredicate(int kind, long now) {
        this.kind = kind;
        this.now = now;
    }

    @Override
    public final Object invoke(Object item) {
        switch (kind) {
            case 2:
                // pendingFills entry: credential id -> confirmation time (elapsedRealtime); a
                // confirmation counts as recent for 5 minutes.
                return now - (Long) ((Map.Entry) item).getValue() > 300000L;
            case 1: {
                // A download kept over an hour that is not running.
                app.webbridge.DownloadTask task = (app.webbridge.DownloadTask) item;
                return now - task.createdAt > 3600000L && !task.state.equals("progress");
            }
            default:
                return false;
        }
    }
}
