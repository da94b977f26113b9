package coldfusion.document.webkit;

import com.callazo.stubs.pdfgservice.PdfgServiceStandIn;

import java.io.File;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

/** Shared set-up: one RSA key pair, the helper's key file in a test folder, the loopback service. */
final class PdfgTestSupport {

	static final String HOST = System.getProperty("pdfg.host", "localhost");

	static final KeyPair KEYS = newKeys();

	private PdfgTestSupport() {
	}

	static KeyPair newKeys() {
		try {
			KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
			gen.initialize(1024);
			return gen.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The helper with KEYS' private key stored under dir with the given seed and loaded. */
	static PDFgServiceManagerHelper helper(Path dir, String seed, KeyPair keys) {
		PDFgServiceManagerHelper helper = PDFgServiceManagerHelper.getInstance();
		RSAPrivateKey pri = (RSAPrivateKey) keys.getPrivate();
		helper.setPrivateKeyPath(dir.toString() + File.separator);
		helper.setSeed(seed);
		helper.encryptSetStorePKey(pri.getModulus(), pri.getPrivateExponent());
		helper.loadPrivateKey();
		return helper;
	}

	static PdfgServiceStandIn service() throws Exception {
		RSAPublicKey pub = (RSAPublicKey) KEYS.getPublic();
		return new PdfgServiceStandIn(HOST, 0, pub.getModulus(), pub.getPublicExponent());
	}

	/** Disables and removes every manager, so that the next test starts with none. */
	static void clear() {
		PDFgServiceManagerHelper helper = PDFgServiceManagerHelper.getInstance();
		for (PDFgServiceManager sm : helper.getServiceManagers()) {
			if (sm.isEnabled()) {
				helper.disableServiceManager(sm);
			}
			helper.unRegisterServiceManager(sm, true);
		}
	}
}
