package app.common.function;

import app.webbridge.Credential;

import kotlin.jvm.functions.Function1;

/** Sort keys of a vault entry for compareBy: kind 7 is the origin, kind 8 the username. */
public final class KeySelector implements Function1 {

    public final int kind;

    public KeySelector(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object item) {
        Credential credential = (Credential) item;
        switch (kind) {
            case 7:
                return credential.origin;
            default:
                return credential.username;
        }
    }
}
