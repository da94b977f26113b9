// Stand-in for the host runtime's function-local variable scope.
package coldfusion.runtime;

import coldfusion.util.Key;

import java.util.HashMap;
import java.util.Map;

public class LocalScope {

    private final Map<Key, Object> values = new HashMap<Key, Object>();

    public Object get(Key key) {
        return values.get(key);
    }

    public void put(Key key, Object value) {
        values.put(key, value);
    }
}
