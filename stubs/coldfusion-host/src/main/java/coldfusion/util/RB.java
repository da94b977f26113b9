// Stand-in for the host runtime's message lookup: the bundle "RB" in the caller's package, with the
// optional argument filled into {0}. An unknown key is returned as it is.
package coldfusion.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class RB {

    private RB() {
    }

    public static String getString(Object caller, String key) {
        return lookup(caller, key);
    }

    public static String getString(Object caller, String key, String arg) {
        return MessageFormat.format(lookup(caller, key), arg);
    }

    private static String lookup(Object caller, String key) {
        Class<?> cls = caller instanceof Class ? (Class<?>) caller : caller.getClass();
        try {
            return ResourceBundle.getBundle(cls.getPackage().getName() + ".RB", java.util.Locale.getDefault(),
                    cls.getClassLoader()).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
