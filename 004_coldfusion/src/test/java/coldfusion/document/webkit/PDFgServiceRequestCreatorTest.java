/*
 * Tests the XML text that PDFgServiceRequestCreator builds from DocumentSettingsWebkit objects. It
 * checks substrings for a single ConvertPDF request, and it parses a request joined from a common
 * header, one task per section and END_OPERATION. Both tests set the static RequestMonitor
 * timeout, which the creator reads, and then set it back to -1.
 */
package coldfusion.document.webkit;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.document.webkit.core.DocumentSettingsWebkit;
import coldfusion.runtime.RequestMonitor;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class PDFgServiceRequestCreatorTest {

	@Test
	void settingsBecomeRequestXmlInPoints() {
		DocumentSettingsWebkit s = new DocumentSettingsWebkit();
		// The expected SourceURL shows that < and > are escaped while the existing &amp; is kept
		// as it is rather than escaped again.
		s.setPageURL("http://localhost/a.cfm?x=1&amp;y=<2>");
		s.getPageLayout().getMargin().setLeft(0.5);
		// A null user and a negative timeout are expected to leave the AuthUser and
		// ConversionTimeout settings out entirely.
		s.setAuthUser(null);
		RequestMonitor.setRequestTimeout(-1);
		String xml = PDFgServiceRequestCreator.buildConvertPDFRequest(s);
		assertTrue(xml.startsWith("<PDFConversion><PDFOperation name='ConvertPDF'>"));
		assertTrue(xml.contains("<Setting name='SourceURL' value='http://localhost/a.cfm?x=1&amp;y=&lt;2&gt;'/>"));
		// Sizes are written in points at 72 per unit: the 0.5 margin becomes 36.0, and the default
		// page becomes 8.5 × 72 = 612.0 by 11 × 72 = 792.0.
		assertTrue(xml.contains("<Setting name='PageWidth' value='612.0'/><Setting name='PageHeight' value='792.0'/>"));
		assertTrue(xml.contains("<Setting name='MarginLeft' value='36.0'/>"));
		assertFalse(xml.contains("MarginRight") || xml.contains("AuthUser") || xml.contains("ConversionTimeout"));
		assertTrue(xml.endsWith(PDFgServiceRequestCreator.END_OPERATION));
	}

	@Test
	void sectionsBecomeTasks() throws Exception {
		DocumentSettingsWebkit common = new DocumentSettingsWebkit();
		common.setOutputFile("ram://out.pdf");
		RequestMonitor.setRequestTimeout(30);
		DocumentSettingsWebkit section = new DocumentSettingsWebkit();
		section.setPageURL("file:/tmp/one.html");
		DocumentSettingsWebkit query = new DocumentSettingsWebkit();
		query.setPageURL("http://localhost/two.cfm?a=1&amp;b=2");
		String xml = PDFgServiceRequestCreator.buildConvertPDFRequestForSection(common)
				+ PDFgServiceRequestCreator.buildSectionConvertPDFRequestTask(section)
				+ PDFgServiceRequestCreator.buildSectionConvertPDFRequestTask(query)
				+ PDFgServiceRequestCreator.END_OPERATION;
		// The timeout is reset straight after the build, before any assertion can fail, so the
		// value 30 never reaches other tests.
		RequestMonitor.setRequestTimeout(-1);
		// Parsing the joined string proves the pieces form well-formed XML together, and each
		// buildSectionConvertPDFRequestTask call adds one PDFTask.
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		assertEquals(2, doc.getElementsByTagName("PDFTask").getLength());
		assertTrue(xml.contains("<Setting name='ConversionTimeout' value='30'/>"));
		assertFalse(xml.contains("DestFile"), "a virtual file is not sent as destination");
		// SourceURL appears only after the first PDFTask opens, so section URLs go inside the
		// tasks and the common header has none.
		assertTrue(xml.indexOf("SourceURL") > xml.indexOf("<PDFTask>"));
		assertTrue(xml.contains("<Setting name='SourceURL' value='http://localhost/two.cfm?a=1&amp;b=2'/>"));
	}
}
