/*
 * Tests tool 1002, which reads one request and writes one PDF. The request holds page settings,
 * drawing and comment items, new form fields, document settings, and optional trailing lines for
 * bookmarks, attachments, scripts, field values or a signature. Helpers build each comma-separated
 * item line, and editRequest puts the lines together in order around the counts the tool needs.
 * Each test runs Req.run and then checks the result through PdfReader: text, images, annotation
 * types, fields, outline, catalog entries, page actions, signatures and raw content operators.
 */
package Main;

import static Main.Req.hex;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.SimpleBookmark;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tool 1002, the page editor: one request builds or edits a whole PDF. */
class PageEditorTest {
	@TempDir
	Path dir;

	/**
	 * NO fills each action slot that other items use for values with a JS:, URL: or LOCALPAGE:
	 * prefix.
	 */
	static final String FONT = hex("Helvetica 0"), NO = "NO:0000";

	/**
	 * Joins with commas and no leading comma; for example, j(1, "a", 2.5f) gives "1,a,2.5".
	 */
	static String j(Object... a) {
		StringBuilder b = new StringBuilder();
		for (Object o : a) {
			b.append(b.length() == 0 ? "" : ",").append(o);
		}
		return b.toString();
	}

	/**
	 * Form field items carry sizes and coordinates in thousandths, rounded; for example, k(12) is
	 * 12000 and k(50 + 150) is 200000. Drawing items use plain floats instead.
	 */
	static int k(float v) {
		return Math.round(v * 1000);
	}

	/**
	 * Type 0 text item. The value after NO is y2 + 4, so a box ending at y 740 sends 744.0.
	 */
	static String text(int page, String s, float x1, float y1, float x2, float y2) {
		return j(0, page, 0, 0, 255, -1, 0, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, "0", 0, 0, 0, 0, 14, 0, 0,
				0, 0, 0, 0, 0, 0, 0, FONT, "0000", NO, y2 + 4, x1, y1, x2, y2, 0, 0, 0, hex(s));
	}

	/**
	 * Type 14 item: the point count is xy.length / 2, followed by a 1. openCurve sends 0 in that
	 * place and is otherwise the same. Each point is sent as x, y and a flag of 1.
	 */
	static String curve(int page, int type, float... xy) {
		StringBuilder pts = new StringBuilder();
		for (int i = 0; i < xy.length; i += 2) {
			pts.append(',').append(j(xy[i], xy[i + 1], 1));
		}
		return j(14, page, 255, 0, 255, -1, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, "0", 0, 0, xy.length / 2, 1, type,
				0, NO) + pts + "," + j(0, 0, 0, "0000", "0000", "0000");
	}

	/**
	 * Items of type 5 and 6 share this layout; only the type, page, shape number and box change.
	 */
	static String shape(int type, int page, int shape, float x1, float y1, float x2, float y2) {
		return j(type, page, 255, 128, 0, 200, 200, 255, 0, 0, 0, shape, 2, 0, 10, 0, 360, x1, y1, x2, y2, 0, NO);
	}

	static String comment(int type, int page, float x1, float y1, String s) {
		return j(type, page, 255, 255, 0, 255, 255, 200, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, x1, y1, x1 + 100, y1 - 40,
				hex(s), hex("me"), hex("tip"));
	}

	/**
	 * The field box is 150 wide and reaches 20 down from y1, all in thousandths.
	 */
	static String textField(int page, String name, String value, float x1, float y1) {
		return j(100, page, 1, 0, 0, 0, 0, 255, 255, 255, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, k(12), k(1), 0,
				k(x1), k(y1), k(x1 + 150), k(y1 - 20), hex(name), "0000", hex("tip"), FONT, hex(value), NO);
	}

	/**
	 * The box is 20 by 20. A char shape such as 'H' widens to int, so the request carries 72.
	 */
	static String checkRadio(int type, int page, String name, String on, String value, float x1, float y1, int shape) {
		return j(type, page, 0, 0, 0, 255, 255, 255, 0, 0, 0, shape, 0, 0, 0, 0, 0, k(12), k(1), 0, k(x1), k(y1),
				k(x1 + 20), k(y1 - 20), hex(name), hex(value), hex(on), hex("tip"), NO);
	}

	/** A curve left open: points as x,y pairs, each with segment flag 1. */
	static String openCurve(int page, int type, float... xy) {
		StringBuilder pts = new StringBuilder();
		for (int i = 0; i < xy.length; i += 2) {
			pts.append(',').append(j(xy[i], xy[i + 1], 1));
		}
		return j(14, page, 255, 0, 255, -1, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, "0", 0, 0, xy.length / 2, 0, type,
				0, NO) + pts + "," + j(0, 0, 0, "0000", "0000", "0000");
	}

	/**
	 * Lines are, in order: "0000", the input a.pdf (or "0000" when out is empty), "0000", the
	 * output (b.pdf when out is empty), the page count and page lines, reg, info, the hex deleted
	 * names, and a summary line. Item lines and tail entries from index 6 come after that. tail
	 * needs at least six entries.
	 */
	String editRequest(String out, List<String> pages, String reg, String info, String deleted, List<String> items,
			String... tail) {
		int fields = 0;
		for (String i : items) {
			// Counts items whose type is 100 or more, the form fields. In the first test that is 7
			// of the 18 items.
			fields += Integer.parseInt(i.substring(0, i.indexOf(','))) >= 100 ? 1 : 0;
		}
		List<String> l = new ArrayList<>(List.of("0000", out.isEmpty() ? "0000" : hex(dir.resolve("a.pdf")), "0000",
				hex(dir.resolve(out.isEmpty() ? "b.pdf" : out)), "" + pages.size()));
		l.addAll(pages);
		l.addAll(List.of(reg, info, hex(deleted), j(items.size(), tail[0], fields, tail[1], tail[2], tail[3], tail[4],
				tail[5])));
		l.addAll(items);
		l.addAll(List.of(tail).subList(6, tail.length));
		return String.join("\n", l);
	}

	@Test
	void editsExistingPdfWithDrawingsCommentsFieldsAndDocumentSettings() throws Exception {
		Req.pdf(dir, "a.pdf", 3, true);
		String jpg = Req.image(dir, "photo.jpg", "jpg").toString(), png = Req.image(dir, "clip.png", "png").toString();
		// Three page lines: page 1 gets an open script, page 2 a rotation of 90, and page 3 a
		// LOCALPAGE action.
		List<String> pages = List.of(j(0, -1, 0, 0, 0, 612, 792, 0, 0, 0, 0, "JS:" + hex("app.alert('open');"), NO),
				j(1, -1, 0, 0, 90, 612, 792, 10, 10, 10, 10, NO, NO),
				j(2, -1, 0, 0, 0, 612, 792, 0, 0, 0, 0, NO, "LOCALPAGE:0:1:0:792:1"));
		List<String> items = List.of(text(0, "Hello editor", 50, 760, 300, 740),
				j(2, 0, 1, 0, 255, 0, 0, -1, 0, 0, 320, 740, 20, 0, "0000", NO),
				j(3, 0, -1, 0, 0, 0, 400, 760, 500, 710, 0, "0000", hex(jpg), NO),
				j(4, 0, 0, 128, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0, 2, 50, 700, 300, 650, 0, "0"),
				curve(0, 1, 50, 600, 150, 640, 250, 600, 150, 560),
				curve(0, 7, 320, 600, 420, 600, 420, 540, 320, 540),
				shape(5, 0, 13, 50, 520, 200, 420), shape(6, 0, 0, 250, 520, 400, 420),
				comment(7, 0, 420, 520, "A text box"), comment(8, 0, 20, 400, "Sticky"),
				comment(10, 0, 60, 400, hex(png) + ":" + hex("clip.png") + ":" + hex("attached")),
				textField(0, "name", "Bob", 50, 360),
				checkRadio(101, 0, "ok", "Yes", "Yes", 270, 360, 1),
				checkRadio(102, 0, "color", "red", "blue", 300, 360, 1),
				checkRadio(102, 0, "color", "blue", "blue", 330, 360, 1),
				j(103, 0, 0, 0, 0, 0, 255, 255, 255, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, k(12), k(1), 0, k(370), k(360), k(500),
						k(340), hex("city"), hex("tip"), FONT, hex("Rome"), hex("Paris\nRome"), hex("P\nR"), NO),
				j(105, 0, 0, 0, 0, 200, 200, 200, 0, 0, 0, 0, 0, 0, 0, 0, 0, k(12), k(1), 0, k(510), k(360), k(580),
						k(340), hex("go"), FONT, hex("Go"), hex("tip"), "URL:" + hex("http://localhost/go")),
				checkRadio(101, 1, "star", "Yes", "Yes", 100, 700, 'H'));
		// info lines ... user and owner password, 128-bit printing only, outlines page mode,
		// transition, output flags, then tabs: info, encryption, viewer and presentation on
		String info = String.join("\\n", "T", "A", "S", "K", "", "Cr", "Pr", "5", "x", "user", "owner", "110000000",
				"01000100", "2,1,5", "", "0,0,NO", "0,0,1,1,1,1,0");
		// The tail gives summary values, then lines for bookmarks, an attachment and a script.
		String request = editRequest("ed.pdf", pages, "0", info, "", items, "0", "2", "1", "1", "0", "0",
				"{0}{1}", "1", j(1, 1, 1, 0, 0, 255, hex("Top"), 0, 1), j(3, 1, 0, -1, -1, -1, hex("Web"),
						hex("http://localhost/")),
				j(hex("notes.txt"), hex("desc"), hex(png)), j(0, hex("var x = 1;")));
		assertEquals("1", Req.run(dir, 1002, request));

		// Opening with the owner password also shows that the output was encrypted.
		PdfReader r = new PdfReader(dir.resolve("ed.pdf").toString(), "owner".getBytes());
		assertTrue(r.isEncrypted());
		// reg "0" leaves the trial mark on all three pages.
		assertEquals(3, Req.trialPages(r));
		assertTrue(Req.text(r, 1).contains("Hello editor"));
		assertEquals(1, Req.images(r, 1));
		List<Object> subtypes = new ArrayList<>();
		for (PdfDictionary d : Req.annots(r, 1)) {
			subtypes.add(d.get(PdfName.SUBTYPE));
		}
		// Items 7, 8 and 10 give free text, sticky note and file attachment annotations on page 1.
		assertTrue(subtypes.containsAll(List.of(PdfName.FREETEXT, PdfName.TEXT, PdfName.FILEATTACHMENT)));

		AcroFields f = r.getAcroFields();
		assertEquals("Bob", f.getField("name"));
		assertEquals("Yes", f.getField("ok"));
		assertEquals("blue", f.getField("color"));
		assertEquals("Rome", f.getField("city"));
		PdfArray opt = f.getFieldItem("city").getMerged(0).getAsArray(PdfName.OPT);
		// Each /Opt entry pairs an export value with its display item: P with Paris and R with
		// Rome.
		assertEquals("[[P, Paris], [R, Rome]]", opt.toString());
		PdfDictionary go = f.getFieldItem("go").getWidget(0);
		assertEquals("http://localhost/go", go.getAsDict(PdfName.A).getAsString(PdfName.URI).toString());
		// the check mark of "star" is the character given by the request
		assertEquals("H", f.getFieldItem("star").getWidget(0).getAsDict(PdfName.MK).getAsString(PdfName.CA).toString());

		List<?> outline = SimpleBookmark.getBookmark(r);
		HashMap<?, ?> top = (HashMap<?, ?>) outline.get(0);
		assertEquals("Top", top.get("Title"));
		assertEquals("0 0 1", top.get("Color"));
		assertEquals("Web", ((HashMap<?, ?>) outline.get(1)).get("Title"));
		// The two new bookmarks come before the chapters already in a.pdf.
		assertEquals("Chapter 1", ((HashMap<?, ?>) outline.get(2)).get("Title"));
		assertTrue(r.getJavaScript().contains("var x = 1;"));
		assertTrue(r.getCatalog().getAsDict(PdfName.NAMES).contains(PdfName.EMBEDDEDFILES));
		assertEquals(PdfName.USEOUTLINES, r.getCatalog().get(PdfName.PAGEMODE));
		assertEquals("T", r.getInfo().get("Title"));
		assertEquals(90, r.getPageRotation(2));
		// page actions: open JavaScript on page 1, close go-to on page 3 (which needs the writer)
		assertTrue(r.getPageN(1).getAsDict(PdfName.AA).contains(PdfName.O));
		assertTrue(r.getPageN(3).getAsDict(PdfName.AA).getAsDict(PdfName.C).contains(PdfName.D));
	}

	@Test
	void buildsBlankPagesFlattensAndSignsWithKeyMadeAtRunTime() throws Exception {
		// Creates a PKCS12 RSA key with the running JDK's keytool, so no key file has to be kept
		// with the tests.
		Path ks = dir.resolve("ks.p12");
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-keystore", ks.toString(), "-storetype", "PKCS12", "-storepass", "secret",
				"-keypass", "secret", "-alias", "me", "-keyalg", "RSA", "-keysize", "2048", "-dname",
				"CN=Test Signer", "-validity", "2").redirectErrorStream(true).start();
		// Reading all the output keeps the process from blocking on a full pipe before waitFor
		// returns.
		p.getInputStream().readAllBytes();
		assertEquals(0, p.waitFor());

		List<String> pages = List.of(j(-1, 255, 255, 0, 0, 612, 792, 0, 0, 0, 0, NO, NO),
				j(-1, -1, 0, 0, 0, 300, 400, 0, 0, 0, 0, NO, NO));
		List<String> items = List.of(text(0, "On a blank page", 50, 700, 300, 680),
				textField(1, "extra", "new", 50, 300));
		String info = String.join("\\n", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "0,1,NO",
				"0,0,0,0,0,0,0");
		// Items of the sign line that matter here: the keystore path, its password and type, then
		// the reason "Approved".
		String sign = j(0, 0, 0, 0, 1, 1, 1, 50, 250, 100, 160, 1, 792, hex(ks), hex("secret"), hex("PKCS12"), "0000",
				hex("Approved"), hex("Here"), hex("me@localhost"), "0000", "0000");
		assertEquals("1", Req.run(dir, 1002, editRequest("", pages, "1", info, "", items, "0", "0", "0", "0", "0",
				"1", sign)));

		// With no input, the output goes to b.pdf; page 2 takes the 300 by 400 size from its page
		// line.
		PdfReader r = new PdfReader(dir.resolve("b.pdf").toString());
		assertEquals(2, r.getNumberOfPages());
		assertEquals(400f, r.getPageSize(2).getHeight());
		assertEquals(0, Req.trialPages(r));
		assertTrue(Req.text(r, 1).contains("On a blank page"));
		AcroFields f = r.getAcroFields();
		// "extra" no longer exists as a field, and the only field is the signature, which verifies
		// against the new key.
		assertNull(f.getFieldItem("extra"));
		assertEquals(List.of("Signature1"), f.getSignatureNames());
		PdfPKCS7 pk = f.verifySignature("Signature1");
		assertTrue(pk.verify());
		assertEquals("Approved", pk.getReason());
	}

	@Test
	void signingWithAMissingKeyStoreAnswersAnError() throws Exception {
		List<String> pages = List.of(j(-1, -1, 0, 0, 0, 612, 792, 0, 0, 0, 0, NO, NO));
		String info = String.join("\\n", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "0,1,NO",
				"0,0,0,0,0,0,0");
		String sign = j(0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 792, hex(dir.resolve("none.p12")), hex("secret"),
				hex("PKCS12"), "0000", "0000", "0000", "0000", "0000", "0000");
		// A missing keystore must answer with an error message rather than throw.
		assertTrue(Req.run(dir, 1002, editRequest("", pages, "1", info, "", List.of(), "0", "0", "0", "0", "0", "1",
				sign)).startsWith("Error Message:"));
	}

	@Test
	void fillsAndDeletesOldFieldsAndSkipsUnknownCalculationOrderNames() throws Exception {
		// editRequest always names a.pdf as the input, so the form file is renamed to that.
		Req.formPdf(dir).toFile().renameTo(dir.resolve("a.pdf").toFile());
		// The deleted names are f3 and f4. One tail line holds name and value pairs, and the next
		// holds the calculation order "f2,total".
		String request = editRequest("co.pdf", List.of(j(0, -1, 0, 0, 0, 612, 792, 0, 0, 0, 0, NO, NO)), "1", "",
				"f3\nf4", List.of(textField(0, "total", "3", 300, 760)), "2", "0", "0", "0", "2", "0",
				hex("f1") + "," + hex("changed") + "," + hex("f2") + "," + hex("two") + ",",
				hex("f2") + "," + hex("total"));
		assertEquals("1", Req.run(dir, 1002, request));
		PdfReader r = new PdfReader(dir.resolve("co.pdf").toString());
		AcroFields f = r.getAcroFields();
		assertEquals("changed", f.getField("f1"));
		assertNull(f.getFieldItem("f3"));
		assertEquals("3", f.getField("total"));
		// only "total", a new single text field, has a reference; "f2" is skipped, not null
		PdfArray co = r.getCatalog().getAsDict(PdfName.ACROFORM).getAsArray(PdfName.CO);
		assertEquals(1, co.size());
		// The one /CO entry is the reference to the widget of total.
		assertEquals(f.getFieldItem("total").getWidgetRef(0).toString(), co.getPdfObject(0).toString());
	}

	@Test
	void openCurvesRunThroughTheirPointsWithoutBendingToTheOrigin() throws Exception {
		Req.pdf(dir, "a.pdf", 1, false);
		List<String> items = List.of(openCurve(0, 1, 100, 600, 150, 650, 200, 600), openCurve(0, 1, 300, 600, 400, 650),
				openCurve(0, 6, 100, 500, 150, 550, 200, 500));
		assertEquals("1", Req.run(dir, 1002, editRequest("oc.pdf", List.of(j(0, -1, 0, 0, 0, 612, 792, 0, 0, 0, 0, NO,
				NO)), "1", "", "", items, "0", "0", "0", "0", "0", "0")));
		// ISO-8859-1 maps each byte to one character, so the content operators can be searched as
		// text.
		String c = new String(new PdfReader(dir.resolve("oc.pdf").toString()).getPageContent(1), "ISO-8859-1");
		// a hump through three points is symmetric about its top
		assertTrue(c.contains("116.67 625 133.33 650 150 650 c") && c.contains("166.67 650 183.33 625 200 600 c"), c);
		// two points give a straight segment
		assertTrue(c.contains("300 600 400 650 400 650 c"), c);
		// a free curve without separators is one sub-curve with its own control points
		assertTrue(c.contains("116.67 525 133.33 550 150 550 c") && c.contains("166.67 550 183.33 525 200 500 c"), c);
	}

	@Test
	void textFieldWithTwoWidgetsKeepsItsValueAsText() throws Exception {
		Req.pdf(dir, "a.pdf", 1, false);
		// Non-Latin characters check that the value is stored and read back as Unicode text.
		String value = "Zo\u00eb \u03a9";
		// The third value, 1 in textField, becomes 2 for both items; the field ends up with two
		// widgets.
		List<String> items = List.of(textField(0, "pair", value, 50, 360).replaceFirst("^100,0,1,", "100,0,2,"),
				textField(0, "pair", value, 50, 300).replaceFirst("^100,0,1,", "100,0,2,"));
		assertEquals("1", Req.run(dir, 1002, editRequest("tf.pdf", List.of(j(0, -1, 0, 0, 0, 612, 792, 0, 0, 0, 0, NO,
				NO)), "1", "", "", items, "0", "0", "0", "0", "0", "0")));
		AcroFields f = new PdfReader(dir.resolve("tf.pdf").toString()).getAcroFields();
		assertEquals(2, f.getFieldItem("pair").size());
		// Both widgets belong to "pair", and its value reads back unchanged.
		assertEquals(value, f.getField("pair"));
	}
}
