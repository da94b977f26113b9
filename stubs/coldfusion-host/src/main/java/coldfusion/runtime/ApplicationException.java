// Stand-in for the host runtime's unchecked application error (coldfusion.runtime.ApplicationException).
package coldfusion.runtime;

public class ApplicationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ApplicationException() {
        super();
    }

    public ApplicationException(String message) {
        super(message);
    }

    public ApplicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
