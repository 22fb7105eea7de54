/*
 * Holds a process-wide singleton and one shared, unsynchronized ArrayDeque created when the class
 * loads.
 */
package app.webbridge;

import kotlin.collections.ArrayDeque;

public final class SharedInstances {
    public static final SharedInstances INSTANCE = new SharedInstances();
    public static final ArrayDeque queue;

    static {
        ArrayDeque q = new ArrayDeque();
        queue = q;
    }
}
