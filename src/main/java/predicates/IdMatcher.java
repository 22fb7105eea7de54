package predicates;

import app.webbridge.Credential;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/** Predicate for removeAll: true for the vault entry whose id is {@code id}. */
public final class IdMatcher implements Function1 {

    public final String id;

    public IdMatcher(String id) {
        this.id = id;
    }

    @Override
    public final Object invoke(Object item) {
        return Intrinsics.areEqual(((Credential) item).id, id);
    }
}
