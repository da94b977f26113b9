// Stand-in for the host runtime's scope keys (case-insensitive variable names).
package coldfusion.util;

import java.util.Locale;

/**
 * Equality ignores case, because names are upper-cased in the root locale.
 */
public final class Key {

    public static final Key ATTRIBUTE = new Key("ATTRIBUTES");

    private final String name;

    public Key(String name) {
        this.name = name.toUpperCase(Locale.ROOT);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Key && ((Key) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
