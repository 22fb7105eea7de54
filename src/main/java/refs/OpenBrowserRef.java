package refs;

import android.net.Uri;

import com.evrevik.browser.MainActivity;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

/** Bound reference to MainActivity.openSystemBrowser(Uri). */
public final class OpenBrowserRef extends FunctionReferenceImpl implements Function1 {
    public final int kind;

    public OpenBrowserRef(int arity, Object receiver, Class owner, String name, String signature, int flags, int extra, int kind) {
        super(arity, receiver, owner, name, signature, flags);
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object uri) {
        return ((MainActivity) this.receiver).openSystemBrowser((Uri) uri);
    }
}
