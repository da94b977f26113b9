/*
 * Runs the PDFgServiceManagerHelper against a PdfgServiceStandIn service on the loopback host. It
 * covers registration, converting an HTML file to a PDF read back with PDFBox, recovery after the
 * service forgets a token, and a failed handshake with a key the service does not know. The temp
 * folder, the service and the helper are static and set up once. Managers are cleared after each
 * test, so each test builds its own.
 */
package coldfusion.document.webkit;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.document.webkit.core.DocumentSettingsWebkit;

import com.callazo.stubs.pdfgservice.PdfgServiceStandIn;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RegisterConvertTest {

	@TempDir
	static Path dir;
	static PdfgServiceStandIn service;
	static PDFgServiceManagerHelper helper;

	@BeforeAll
	static void start() throws Exception {
		service = PdfgTestSupport.service();
		helper = PdfgTestSupport.helper(dir, "convert-seed", PdfgTestSupport.KEYS);
	}

	/**
	 * Disables and unregisters every manager so the next test starts with none.
	 */
	@AfterEach
	void clear() {
		PdfgTestSupport.clear();
	}

	@AfterAll
	static void stop() {
		service.close();
	}

	private PDFgServiceManager enabled() {
		// Each call registers a new manager named "svc" with weight 2 and then enables it, which
		// performs the registration with the service.
		PDFgServiceManager sm = helper.createRegisterPDFgServiceManager("svc", PdfgTestSupport.HOST, service.getPort(), 2, false);
		helper.enableServiceManager(sm);
		return sm;
	}

	@Test
	void registerGivesSessionAndAuthToken() {
		PDFgServiceManager sm = enabled();
		assertTrue(sm.isRegistered());
		assertFalse(sm.isRegisterInProgress());
		assertNotNull(sm.getAuthToken());
		// The serverId is static on the helper and is set by the first successful registration.
		assertNotNull(PDFgServiceManagerHelper.serverId);
	}

	@Test
	void convertPageThenUnregisterAndRegisterAgain() throws Exception {
		Path page = dir.resolve("page.html");
		Files.write(page, "<html><body><h1>Hello PDFg</h1></body></html>".getBytes(StandardCharsets.UTF_8));
		DocumentSettingsWebkit settings = new DocumentSettingsWebkit();
		settings.setPageURL(page.toUri().toString());
		String request = PDFgServiceRequestCreator.buildConvertPDFRequest(settings);

		PDFgServiceManager sm = enabled();
		// Choosing with false returns the one enabled manager. The PDF is expected to have one
		// page about 612 points wide, and its text must contain the heading.
		byte[] pdf = HttpPDFRequestHandler.requestPDFGeneration(helper.getPDFgServiceManager(false), request).toByteArray();
		try (PDDocument doc = Loader.loadPDF(pdf)) {
			assertEquals(1, doc.getNumberOfPages());
			assertEquals(612f, doc.getPage(0).getMediaBox().getWidth(), 0.5f);
			assertTrue(new PDFTextStripper().getText(doc).contains("Hello PDFg"));
		}

		// after unregister the service refuses the old token; the manager drops its state and the next
		// choice registers it again
		helper.unRegisterServiceManager(sm, false);
		// The service refuses the old token. The request surfaces this as a retry exception and
		// the manager marks itself unregistered.
		assertThrows(PDFgErrorHandler.ServiceManagerRetryException.class,
				() -> HttpPDFRequestHandler.requestPDFGeneration(sm, request));
		assertFalse(sm.isRegistered());
		// Choosing the manager again registers it anew, so a request made after that succeeds.
		assertSame(sm, helper.getPDFgServiceManager(false));
		assertTrue(sm.isRegistered());
		assertNotNull(HttpPDFRequestHandler.requestPDFGeneration(sm, request));

		// disabling unregisters and forgets the old token, so enabling again registers afresh
		helper.disableServiceManager(sm);
		helper.enableServiceManager(sm);
		assertNotNull(HttpPDFRequestHandler.requestPDFGeneration(sm, request));
	}

	@Test
	void foreignKeyFailsTheHandshake() {
		// Created but not enabled, so registration happens only later, under the key installed in
		// the try block.
		PDFgServiceManager sm = helper.createRegisterPDFgServiceManager("svc", PdfgTestSupport.HOST, service.getPort(), 2, false);
		try {
			// A new key pair that the service does not know replaces the stored key, so the
			// handshake fails.
			PdfgTestSupport.helper(dir, "convert-seed", PdfgTestSupport.newKeys());
			assertThrows(PDFgServiceManagerSetupException.class, () -> helper.enableServiceManager(sm));
			assertFalse(sm.isRegistered());
			// Choosing still returns the manager and retries registration, which fails again under
			// the foreign key.
			assertSame(sm, helper.getPDFgServiceManager(false));
			assertFalse(sm.isRegistered(), "the retry fails as well");
		} finally {
			// The original key is restored in finally so later tests can register even if an
			// assertion above fails.
			PdfgTestSupport.helper(dir, "convert-seed", PdfgTestSupport.KEYS);
		}
		assertSame(sm, helper.getPDFgServiceManager(false));
		// The first choice after the right key is back registers again, so a failed retry does not
		// block later ones.
		assertTrue(sm.isRegistered(), "a failed retry does not stop the next one");
	}
}
