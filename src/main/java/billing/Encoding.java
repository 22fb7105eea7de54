/*
 * Holds an encoding name as an immutable value; construction rejects null, and equals, hashCode
 * and toString use only the name.
 */
package billing;

import text.StringFormat;

public final class Encoding {
    public final String name;

    public Encoding(String name) {
        if (name == null) {
            throw new NullPointerException("name is null");
        }
        this.name = name;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Encoding)) {
            return false;
        }
        return this.name.equals(((Encoding) other).name);
    }

    @Override
    public final int hashCode() {
        return this.name.hashCode() ^ 1000003;
    }

    @Override
    public final String toString() {
        // For the name "x" this gives Encoding{name="x"}.
        return StringFormat.append(new StringBuilder("Encoding{name=\""), this.name, "\"}");
    }
}
