package coldfusion.document.webkit;

import java.util.Base64;

/**
 * Standard Base64 (RFC 4648, with padding, no line breaks) for keys, ids and encrypted values.
 */
public final class Base64Encoder {

	private Base64Encoder() {
	}

	public static String encode(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}

	/** Throws IllegalArgumentException when the text is not Base64. */
	public static byte[] decode(String text) {
		return Base64.getDecoder().decode(text.trim());
	}
}
