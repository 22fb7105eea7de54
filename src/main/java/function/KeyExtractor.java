package function;

/** Gives the sort key of an item, for KeyChainComparator. */
public interface KeyExtractor {
    Object extract(Object item);
}
