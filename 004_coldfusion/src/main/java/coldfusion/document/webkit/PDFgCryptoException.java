package coldfusion.document.webkit;

import coldfusion.runtime.ApplicationException;

/**
 * An encryption or decryption of PDFg credentials failed. It carries no cause, so that nothing of
 * the key or the data leaks into a message or a log.
 */
public class PDFgCryptoException extends ApplicationException {
	private static final long serialVersionUID = 1L;

	public PDFgCryptoException() {
		super();
	}
}
