/*
 * A delayed Runnable over WebTabManager state, keyed by a string. In mode 0, removing the
 * pendingCalls entry means a second run for the same key answers nothing. In the other mode,
 * comparing against pendingNonce means an older timer can't reset a newer request.
 */
package app.webbridge;

import kotlin.Pair;
import kotlin.jvm.functions.Function2;

import java.util.Objects;

// mode 0: 대기 중인 계정 확인 호출을 시간 초과로 끝낸다.
// 그 외: 같은 키가 아직 대기 중이면 대기 상태를 초기화한다.
public final class PendingTask implements Runnable {
    public final int mode;

    public final WebTabManager browser;

    public final String key;
    public PendingTask(WebTabManager browser, String key, int mode) {
        this.mode = mode;
        this.browser = browser;
        this.key = key;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                // remove both takes and deletes the entry; null means there is no entry for this
                // key, and nothing happens.
                Pair pending = this.browser.pendingCalls.remove(this.key);
                if (pending == null) {
                    break;
                }

                Function2 callback = (Function2) pending.getSecond();
                if (callback != null) {
                    // Answers with no result and a fixed error message.
                    callback.invoke(null, "\uacc4\uc815 \ud655\uc778 \uc2dc\uac04 \ucd08\uacfc");
                    break;
                }

                break;
            }
            default: {
                // Only the current nonce is reset, so a timer left over from an earlier request
                // does nothing once a newer nonce is in place.
                if (Objects.equals(this.browser.pendingNonce, this.key)) {
                    this.browser.resetPending(null);
                    break;
                }

                break;
            }
        }
    }
}
