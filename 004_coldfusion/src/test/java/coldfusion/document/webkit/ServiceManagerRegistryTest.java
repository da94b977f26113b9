/*
 * Tests the list of PDFg service managers kept by PDFgServiceManagerHelper. It covers adding
 * managers, verifying and enabling them, and weighted and local-first choice. It also covers round
 * trips through ConfigMap, the limit of one enabled manager, and refusing to enable a manager that
 * cannot be reached. The service, temp folder and helper are shared by all tests, and every
 * manager is cleared after each test.
 */
package coldfusion.document.webkit;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.server.ConfigMap;

import com.callazo.stubs.pdfgservice.PdfgServiceStandIn;

import java.net.ServerSocket;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServiceManagerRegistryTest {

	@TempDir
	static Path dir;
	static PdfgServiceStandIn service;
	static PDFgServiceManagerHelper helper;

	@BeforeAll
	static void start() throws Exception {
		service = PdfgTestSupport.service();
		helper = PdfgTestSupport.helper(dir, "registry-seed", PdfgTestSupport.KEYS);
		// The default port is pointed at the running service so the manager made by
		// createLocalPDFgServiceManager can reach it and register.
		helper.setDefaultPort(service.getPort());
	}

	@AfterEach
	void clear() {
		PdfgTestSupport.clear();
	}

	@AfterAll
	static void stop() {
		service.close();
	}

	@Test
	void managersAreAddedEnabledDisabledAndChosenByWeight() {
		PDFgServiceManager local = helper.createLocalPDFgServiceManager();
		PDFgServiceManager remote = helper.createRegisterPDFgServiceManager("remote", PdfgTestSupport.HOST, service.getPort(), 1, false);
		assertEquals(2, helper.getServiceManagers().size());
		assertFalse(remote.isEnabled());
		// Verification contacts the service without enabling the manager.
		assertTrue(helper.verifyServiceManager(remote));
		assertSame(local, helper.enableServiceManager(local));
		assertTrue(local.isRegistered());

		// weighted round: 2 -> 1 -> 0, then all weights are reset; the disabled manager is never chosen
		int[] left = new int[3];
		// Trace with local weight 2: the first choice takes it to 1, the second to 0, and the
		// third finds all weights at 0, resets them to 2 and takes one, leaving 1.
		for (int i = 0; i < 3; i++) {
			assertSame(local, helper.getPDFgServiceManager(false));
			left[i] = local.getCurrentWeight();
		}
		assertArrayEquals(new int[] {1, 0, 1}, left);
		// Passing true prefers an enabled local manager over the weighted choice.
		assertSame(local, helper.getPDFgServiceManager(true));

		assertSame(local, helper.disableServiceManager(local));
		helper.enableServiceManager(remote);
		assertSame(remote, helper.getPDFgServiceManager(true), "no local one enabled: weighted choice");
	}

	@Test
	void configMapRoundTrip() {
		PDFgServiceManager sm = new PDFgServiceManager("pdf1", "pdfhost", 9000, 3, true);
		// The map holds string values; HOSTNAME keeps the host name as given.
		ConfigMap map = helper.serializeToMap(sm);
		assertEquals("pdfhost", map.get(PDFgServiceManagerHelper.HOSTNAME));
		PDFgServiceManager back = helper.loadFromConfigMap(map);
		// The last constructor argument true yields an https URL built from host and port, ending
		// in /PDFgServlet/.
		assertEquals("https://pdfhost:9000/PDFgServlet/", back.getURL());
		assertEquals(3, back.getWeight());
		// Values are parsed from strings on load: "9001" becomes the port and "yes" counts as
		// enabled.
		map.put(PDFgServiceManagerHelper.PORT, "9001");
		map.put(PDFgServiceManagerHelper.ISENABLED, "yes");
		back = helper.loadFromConfigMap(map);
		assertEquals(9001, back.getPort());
		assertTrue(back.isEnabled());
	}

	@Test
	void standardEditionAllowsOneEnabledManager() {
		PDFgServiceManager first = helper.createRegisterPDFgServiceManager("first", PdfgTestSupport.HOST, service.getPort(), 2, false);
		PDFgServiceManager second = helper.createRegisterPDFgServiceManager("second", PdfgTestSupport.HOST, service.getPort(), 2, false);
		helper.enableServiceManager(first);
		// With one manager already enabled, enabling a second throws, and the second stays
		// disabled.
		assertThrows(PDFgServiceManagerHelper.UnsupportedServiceManagerexception.class, () -> helper.enableServiceManager(second));
		assertFalse(second.isEnabled());

		PDFgServiceManager third = new PDFgServiceManager("third", PdfgTestSupport.HOST, service.getPort(), 2, false);
		third.setEnabled(true);
		third.setLocal(true);
		// Adding a manager that is already flagged enabled and local turns it off because the
		// single slot is taken. The local-first choice then skips it and returns the first
		// manager.
		helper.addServiceManager(third);
		assertFalse(third.isEnabled(), "added, but kept disabled");
		assertSame(first, helper.getPDFgServiceManager(true), "the disabled local one is not chosen");
	}

	@Test
	void unreachableManagerIsNotEnabledAndTakesNoSlot() throws Exception {
		int closed;
		// Binding to port 0 and closing at once gives a port number that nothing listens on.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		PDFgServiceManager gone = new PDFgServiceManager("gone", PdfgTestSupport.HOST, closed, 2, false);
		helper.addServiceManager(gone, false);
		// The connection check fails, so the manager is not enabled.
		assertThrows(PDFgErrorHandler.ConnectionVerificationFailedException.class, () -> helper.enableServiceManager(gone));
		assertFalse(gone.isEnabled());
		// Enabling "ok" succeeds, which shows the failed attempt did not use up the single enabled
		// slot.
		PDFgServiceManager ok = helper.createRegisterPDFgServiceManager("ok", PdfgTestSupport.HOST, service.getPort(), 2, false);
		helper.enableServiceManager(ok);
		assertTrue(ok.isEnabled());
	}
}
