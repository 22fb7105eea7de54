package app.webbridge;

// Read by other classes only to load this class first (compiler leftovers); never set.
public final class ConfigValues {
    public static int flags;
}
