package function;

/** Gives the sort key of an item, for KeyChainComparator. */
public interface Completable {
    Object extract(Object item);
}
