/*
 * Stand-in for netscape.javascript.JSException of the browser's Java plug-in: thrown when a
 * script cannot be evaluated in the page.
 */
package netscape.javascript;

public class JSException extends RuntimeException {
    public JSException(String message) {
        super(message);
    }
}
