package coldfusion.document.webkit;

import coldfusion.log.CFLogs;
import coldfusion.runtime.ApplicationException;

/**
 * Turns a failed HTTP answer of a PDFg service manager into the right outcome: a retry on another
 * manager, a verification failure, or a logged error after which the caller gets no result.
 */
public final class PDFgErrorHandler {

	private PDFgErrorHandler() {
	}

	/**
	 * A refused auth token (401, 403) means the manager lost our session, so its register state is
	 * dropped (the next choice registers it again) and the request is retried. A fault of the
	 * service itself (5xx, 408, 429) is retried too. Any other status is a fault of the request:
	 * it is logged and the caller gets no PDF.
	 */
	public static void handleConversionError(int statusCode, String message, String url, PDFgServiceManager serviceManager) {
		String text = statusCode + " " + message;
		if (statusCode == 401 || statusCode == 403) {
			if (serviceManager != null) {
				serviceManager.nullifyRegisterState();
				serviceManager.setRegisterInProgress(false);
			}
			throw new ServiceManagerRetryException(text, url);
		}
		if (statusCode >= 500 || statusCode == 408 || statusCode == 429) {
			throw new ServiceManagerRetryException(text, url);
		}
		CFLogs.SERVER_LOG.error(text + " " + url);
	}

	/**
	 * A failed register (or unregister) is logged only: the manager stays unregistered and is
	 * registered again when it is next chosen.
	 */
	public static void handleRegisterError(int statusCode, String message, String url) {
		CFLogs.SERVER_LOG.error(statusCode + " " + message + " " + url);
	}

	public static void handleVerifyError(String message, String url) {
		throw new ConnectionVerificationFailedException(message + " " + url);
	}

	/** The manager could not be reached or did not answer its verify call. */
	public static class ConnectionVerificationFailedException extends ApplicationException {
		private static final long serialVersionUID = 1L;

		public ConnectionVerificationFailedException() {
			super();
		}

		public ConnectionVerificationFailedException(String message) {
			super(message);
		}
	}

	/** The request failed for a reason that another try, or another manager, may not have. */
	public static class ServiceManagerRetryException extends ApplicationException {
		private static final long serialVersionUID = 1L;

		public ServiceManagerRetryException(String message, String url) {
			super(message + " " + url);
		}
	}
}
