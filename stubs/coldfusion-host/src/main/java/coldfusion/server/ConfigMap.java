// Stand-in for the host runtime's settings map that is saved to and loaded from the server config.
package coldfusion.server;

import java.util.HashMap;

public class ConfigMap extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;
}
