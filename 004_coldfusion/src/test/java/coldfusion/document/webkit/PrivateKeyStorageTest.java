/*
 * Tests how PDFgServiceManagerHelper stores its RSA private key in the .prikey file. The key must
 * be readable only by its owner, kept encrypted under the seed, and reloadable. A file written
 * with PDFGServiceImpl.oldSeed must still load and must then be rewritten under the current seed.
 */
package coldfusion.document.webkit;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.pdfg.jetty.PDFGServiceImpl;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.interfaces.RSAPrivateKey;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrivateKeyStorageTest {

	@TempDir
	Path dir;

	/**
	 * Reads the first serialized object in .prikey as a String and decrypts it with the seed; the
	 * test compares the result with the modulus digits.
	 */
	private String storedModulus(String seed) throws Exception {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(dir.resolve(".prikey").toFile()))) {
			return PDFgCryptoUtils.decrypt((String) in.readObject(), seed);
		}
	}

	@Test
	void keyIsStoredEncryptedAndReloadedWithTheOldSeedFallback() throws Exception {
		String modulus = ((RSAPrivateKey) PdfgTestSupport.KEYS.getPrivate()).getModulus().toString();
		PDFgServiceManagerHelper helper = PdfgTestSupport.helper(dir, "key-seed", PdfgTestSupport.KEYS);
		Path file = dir.resolve(".prikey");
		// The permission check reads POSIX attributes, so it needs a POSIX file system.
		assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
		// The raw bytes must not contain the modulus digits in plain form.
		assertFalse(new String(Files.readAllBytes(file), "ISO-8859-1").contains(modulus));
		assertEquals(modulus, storedModulus("key-seed"));

		// a file written with the old seed is still read, and rewritten with the current seed
		PdfgTestSupport.helper(dir, PDFGServiceImpl.oldSeed, PdfgTestSupport.KEYS);
		// Loading with the current seed falls back to the old seed and rewrites the file, which
		// the next assertion checks by decrypting with "key-seed".
		helper.setSeed("key-seed");
		helper.loadPrivateKey();
		assertEquals(modulus, storedModulus("key-seed"));

		helper.setSeed("another-seed");
		// A seed that is neither the current one nor the old one cannot decrypt the file and
		// raises PDFgCryptoException.
		assertThrows(PDFgCryptoException.class, helper::loadPrivateKey);
		// The helper is a shared singleton, so the seed is put back for later tests.
		helper.setSeed("key-seed");
	}
}
