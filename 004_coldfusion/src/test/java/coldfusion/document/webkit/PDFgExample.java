/*
 * Runs the host-side steps against a loopback service in a fixed order, printing each outcome. It
 * generates an RSA pair, stores and reloads the private half through the helper in the output
 * directory, and hands the public half to the service, so both ends use one key pair. Both
 * managers point at the one service port. Conversion requests are built from a single settings
 * object and sent to whichever manager the helper chooses. The service is closed by
 * try-with-resources before the finally block stops the monitoring server, so that server stops
 * even when a step fails.
 */
package coldfusion.document.webkit;

import coldfusion.document.webkit.core.DocumentSettingsWebkit;
import coldfusion.monitor.jetty.server.MonitoringServer;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.CFPageContext;
import coldfusion.runtime.UDFMethod;
import coldfusion.server.ConfigMap;

import com.callazo.stubs.pdfgservice.PdfgServiceStandIn;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Collections;
import java.util.Map;

/**
 * Example of the host's part: starts the monitoring server, sets up the keys, adds, enables,
 * verifies and registers PDFg service managers against the loopback service stand-in, converts a
 * page (and a two-section document) to PDF, saves and reloads a manager's settings, runs a page
 * function as footer, and shuts everything down again.
 * Settings: coldfusion.lib.dir (where jetty.xml is), pdfg.host (loopback name, default localhost).
 * Argument: the output directory (default: a new temporary one).
 */
public final class PDFgExample {

	public static void main(String[] args) throws Exception {
		// A default is set only when the property is unset, so a value given on the command line
		// wins.
		if (System.getProperty("coldfusion.lib.dir") == null) {
			System.setProperty("coldfusion.lib.dir", "stubs/coldfusion-host/lib");
		}
		String host = System.getProperty("pdfg.host", "localhost");
		// createDirectories accepts an existing directory and returns the path used for all
		// output.
		Path out = args.length > 0 ? Files.createDirectories(Path.of(args[0])) : Files.createTempDirectory("pdfg");

		MonitoringServer monitor = MonitoringServer.getInstance();
		monitor.startServer();
		System.out.println("monitoring server: " + monitor.getProtocol() + "://" + monitor.getHost() + ":" + monitor.getPort());

		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		KeyPair keys = gen.generateKeyPair();
		RSAPublicKey pub = (RSAPublicKey) keys.getPublic();
		RSAPrivateKey pri = (RSAPrivateKey) keys.getPrivate();

		PDFgServiceManagerHelper helper = PDFgServiceManagerHelper.getInstance();
		// Path and seed are set before the key is stored, and it is stored before loadPrivateKey
		// reads it back, so storing and loading use the same settings.
		helper.setPrivateKeyPath(out.toString() + File.separator);
		helper.setSeed("example-seed");
		helper.encryptSetStorePKey(pri.getModulus(), pri.getPrivateExponent());
		helper.loadPrivateKey();

		// Port 0 is passed to the service, and the port it actually uses is read back with getPort
		// for the managers.
		try (PdfgServiceStandIn service = new PdfgServiceStandIn(host, 0, pub.getModulus(), pub.getPublicExponent())) {
			// Weights 2 and 1 give the two managers unequal shares in the helper's weighted round
			// robin.
			PDFgServiceManager main = helper.createRegisterPDFgServiceManager("main", host, service.getPort(), 2, false);
			PDFgServiceManager spare = helper.createRegisterPDFgServiceManager("spare", host, service.getPort(), 1, false);
			System.out.println("added: " + helper.getServiceManagers() + ", verified: " + helper.verifyServiceManager(main));
			helper.enableServiceManager(main);
			System.out.println("enabled and registered: " + main.isEnabled() + " " + main.isRegistered());
			System.out.println("chosen: " + helper.getPDFgServiceManager(false).getName() + ", then (local preferred) "
					+ helper.getPDFgServiceManager(true).getName());
			ConfigMap saved = helper.serializeToMap(main);
			System.out.println("saved: " + saved + ", loaded back: " + helper.loadFromConfigMap(saved));
			// Enabling a second manager may throw UnsupportedServiceManagerexception; it is caught
			// so the run goes on to the conversions.
			try {
				helper.enableServiceManager(spare);
			} catch (PDFgServiceManagerHelper.UnsupportedServiceManagerexception e) {
				System.out.println("standard edition: a second manager cannot be enabled");
			}

			Path page = out.resolve("page.html");
			Files.write(page, "<html><body><h1>Hello from the PDFg example</h1><p>One page.</p></body></html>"
					.getBytes(StandardCharsets.UTF_8));
			DocumentSettingsWebkit settings = new DocumentSettingsWebkit();
			settings.setPageURL(page.toUri().toString());
			byte[] pdf = HttpPDFRequestHandler.requestPDFGeneration(helper.getPDFgServiceManager(false),
					PDFgServiceRequestCreator.buildConvertPDFRequest(settings)).toByteArray();
			Files.write(out.resolve("page.pdf"), pdf);
			System.out.println("page.pdf: " + pdf.length + " bytes");

			// The section request is one string built in order: the opening for the settings, one
			// task per section (two here, both from the same settings), then END_OPERATION to
			// close it.
			String sections = PDFgServiceRequestCreator.buildConvertPDFRequestForSection(settings)
					+ PDFgServiceRequestCreator.buildSectionConvertPDFRequestTask(settings)
					+ PDFgServiceRequestCreator.buildSectionConvertPDFRequestTask(settings)
					+ PDFgServiceRequestCreator.END_OPERATION;
			pdf = HttpPDFRequestHandler.requestPDFGeneration(helper.getPDFgServiceManager(false), sections).toByteArray();
			Files.write(out.resolve("sections.pdf"), pdf);
			System.out.println("sections.pdf: " + pdf.length + " bytes");

			CFPage cfPage = new CFPage();
			CFPageContext pageContext = new CFPageContext(cfPage, new StringWriter());
			// The function is stored on the page under the name given to the provider below, and
			// it reads the "title" key of the map it gets as its first argument.
			cfPage._set("footer", new UDFMethod() {
				public Object runFunction(CFPage p, Object[] a) throws Throwable {
					p.pageContext.getOut().print("Footer of " + ((Map<?, ?>) a[0]).get("title"));
					return null;
				}
			});
			try {
				System.out.println("footer: " + new PDfgHFStaticContentProvider(pageContext, "footer",
						Collections.singletonMap("title", "the example")).getContent(1, 2));
			} catch (Throwable t) {
				// runFunction may throw any Throwable, but main declares only Exception, so the
				// error is wrapped.
				throw new IllegalStateException(t);
			}

			// The manager is disabled before both managers are unregistered, ending the run with
			// neither manager registered.
			helper.disableServiceManager(main);
			helper.unRegisterServiceManager(main, true);
			helper.unRegisterServiceManager(spare, true);
		} finally {
			monitor.stopServer();
		}
		System.out.println("output in " + out);
	}
}
