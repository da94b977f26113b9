// Stand-in for the host runtime's value conversions (coldfusion.runtime.Cast): config values to int/boolean.
package coldfusion.runtime;

/**
 * Converts numbers, booleans and trimmed text (yes/no, true/false, or decimals truncated for ints)
 * to int or boolean; null or unparsable input throws ApplicationException.
 */
public final class Cast {

    private Cast() {
    }

    public static int _int(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue() ? 1 : 0;
        }
        if (value != null) {
            try {
                return (int) Double.parseDouble(value.toString().trim());
            } catch (NumberFormatException e) {
                // reported below
            }
        }
        throw new ApplicationException("Cannot convert " + value + " to an integer");
    }

    public static boolean _boolean(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        if (value != null) {
            String s = value.toString().trim();
            if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes")) {
                return true;
            }
            if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no")) {
                return false;
            }
            try {
                return Double.parseDouble(s) != 0;
            } catch (NumberFormatException e) {
                // reported below
            }
        }
        throw new ApplicationException("Cannot convert " + value + " to a boolean");
    }
}
