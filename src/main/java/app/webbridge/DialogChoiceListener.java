/*
 * Click listener that resolves a callback with true (mode 0) or false (any other mode) at most
 * once. Listeners that share the same BooleanRef also share one guard, so the first click on any
 * of them decides the result and later clicks are ignored.
 */
package app.webbridge;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref.BooleanRef;

public final class DialogChoiceListener implements android.content.DialogInterface.OnClickListener {
    public final int mode;

    public final BooleanRef flag;
    public final Function1 callback;

    public DialogChoiceListener(
        BooleanRef flag, Function1 callback, int mode) {
        this.mode = mode;
        this.flag = flag;
        this.callback = callback;
    }

    @Override
    public void onClick(android.content.DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                BooleanRef booleanRef = flag;
                Function1 resolve = callback;
                // 응답이 한 번만 전달되도록 공유 플래그로 막음
                if (!booleanRef.element) {
                    booleanRef.element = true;
                    resolve.invoke(Boolean.TRUE);
                }
                break;
            default:
                BooleanRef booleanRef2 = flag;
                Function1 resolve2 = callback;
                // This is the same guard as in mode 0, so a negative click after a positive one
                // sends nothing.
                if (!booleanRef2.element) {
                    booleanRef2.element = true;
                    resolve2.invoke(Boolean.FALSE);
                }
        }
    }
}
