package coldfusion.document.webkit;

import coldfusion.runtime.ApplicationException;

/**
 * A PDFg service manager or its keys are set up wrongly (no URL, an unreadable key file, a key
 * that cannot be built), as opposed to a passing fault that a retry could mend.
 */
public class PDFgServiceManagerSetupException extends ApplicationException {
	private static final long serialVersionUID = 1L;

	public PDFgServiceManagerSetupException(String message) {
		super(message);
	}

	public PDFgServiceManagerSetupException(String message, Throwable cause) {
		super(message, cause);
	}
}
