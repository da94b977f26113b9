// Stand-in for the host runtime's compiled page: its variables and the calling of its functions.
package coldfusion.runtime;

import java.util.HashMap;
import java.util.Map;

public class CFPage {

    public CFPageContext pageContext;

    private final Map<String, Object> variables = new HashMap<String, Object>();

    public Object _get(String name) {
        if (!variables.containsKey(name.toUpperCase())) {
            throw new ApplicationException("Variable " + name + " is undefined.");
        }
        return variables.get(name.toUpperCase());
    }

    public void _set(String name, Object value) {
        variables.put(name.toUpperCase(), value);
    }

    /** Calls the function with a fresh local scope made active for the length of the call. */
    public static Object _invokeUDF(UDFMethod method, String name, CFPage page, Object[] args) throws Throwable {
        if (method == null) {
            throw new ApplicationException("Function " + name + " is undefined.");
        }
        LocalScope caller = page.pageContext.getActiveFunctionLocalScope();
        page.pageContext.setActiveFunctionLocalScope(new LocalScope());
        try {
            return method.runFunction(page, args);
        } finally {
            page.pageContext.setActiveFunctionLocalScope(caller);
        }
    }
}
