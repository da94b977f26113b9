/*
 * Runs the numbered tools through Class1 using request files, and checks both the text each
 * answers and the PDF, FDF, CSV or text files each writes. Req builds the inputs: PDFs with or
 * without bookmarks, a form PDF, a JPEG and a TIFF. It also builds requests from hex-encoded
 * strings and reads results back through text, image, annotation and trial-page counts. Tests
 * often chain tools: one writes a file that a later tool call lists, fills or reads. Answers are
 * "1" or data on success, and text starting with "Error Message:" on failure.
 */
package Main;

import static Main.Req.hex;
import static Main.Req.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.FdfReader;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.SimpleBookmark;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Every tool type except the page editor, each through Class1.main on a request file. */
class Class1ToolsTest {
	/**
	 * A new folder for each test, so output names such as a.pdf or set.pdf never collide.
	 */
	@TempDir
	Path dir;

	/**
	 * Reverses the four-hex-digits-per-character form the tools use; for example, "00410042" gives
	 * "AB". A trailing group shorter than four digits is dropped.
	 */
	static String unhex(String s) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i + 4 <= s.length(); i += 4) {
			b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
		}
		return b.toString();
	}

	/**
	 * Flattens the top level of an outline to Title@Page entries, such as "Chapter 1@4 Fit;".
	 * Nested entries are ignored.
	 */
	static String pages(List<?> outline) {
		StringBuilder b = new StringBuilder();
		for (Object o : outline) {
			b.append(((HashMap<?, ?>) o).get("Title")).append('@').append(((HashMap<?, ?>) o).get("Page")).append(';');
		}
		return b.toString();
	}

	/**
	 * Output paths travel hex-encoded in the same way as input paths.
	 */
	String out(String name) {
		return hex(dir.resolve(name));
	}

	@Test
	void versionAndErrorAnswers() throws Exception {
		// The version request answers a name, a space and a major.minor number.
		assertTrue(Req.main("GETVERSION").matches(".+ \\d+\\.\\d+"));
		// An unknown numeric type gets an exact message; a non-numeric type and a missing request
		// file only need to answer with some error.
		assertEquals("Error Message: unknown tool type 77", run(dir, 77, "x"));
		assertTrue(run(dir, "x1", "x").startsWith("Error Message:"));
		assertTrue(Req.main(dir.resolve("none.txt").toString()).startsWith("Error Message:"));
		String missing = hex(dir.resolve("missing.pdf"));
		// A missing input PDF must give an error message, not an exception, for the concatenate,
		// info and form-reading tools.
		assertTrue(run(dir, 1, "1", missing, "0000", out("o.pdf"), "0").startsWith("Error Message:"));
		assertTrue(run(dir, 1000, missing, "0000").startsWith("Error Message:"));
		assertTrue(run(dir, 1010, missing).startsWith("Error Message:"));
		// tool 100: nothing in the tree tells its job, so it answers with an error
		assertTrue(run(dir, 100, missing).startsWith("Error Message:"));
	}

	@Test
	void imageSize() throws Exception {
		// Both images are 100 by 50. The last line is 1 for the JPEG and 2 for the TIFF, the same
		// TIFF that adds two images to the page in imagesToPdf.
		assertEquals("1\n100.0\n50.0\n1", run(dir, 0, hex(Req.image(dir, "photo.jpg", "jpg"))));
		assertEquals("1\n100.0\n50.0\n2", run(dir, 0, hex(Req.tiff(dir))));
	}

	@Test
	void concatenateAndSplit() throws Exception {
		String a = hex(Req.pdf(dir, "a.pdf", 3, true)), b = hex(Req.pdf(dir, "b.pdf", 2, true));
		// The count comes first, then each input path followed by "0000", then the output. The
		// bookmarks of b move by a's three pages, so b's Chapter 1 points to page 4.
		assertEquals("1", run(dir, 1, "2", a, "0000", b, "0000", out("ab.pdf"), "0"));
		PdfReader r = new PdfReader(dir.resolve("ab.pdf").toString());
		assertEquals(5, r.getNumberOfPages());
		assertTrue(pages(SimpleBookmark.getBookmark(r)).endsWith("Chapter 1@4 Fit;Chapter 2@5 Fit;"));

		// pages 1 and 3 with their bookmarks renumbered, the rest into a second file
		assertEquals("1", run(dir, 2, a, "0000", "1,3", out("sel.pdf"), "1", "0", "0", "1"));
		r = new PdfReader(dir.resolve("sel.pdf").toString());
		assertEquals(2, r.getNumberOfPages());
		// Pages 1 and 3 become 1 and 2, and each bookmark follows its page.
		assertEquals("Chapter 1@1 Fit;Chapter 3@2 Fit;", pages(SimpleBookmark.getBookmark(r)));
		// The remaining page 2 goes to the output name with "_OtherPages" added.
		assertEquals(1, new PdfReader(dir.resolve("sel_OtherPages.pdf").toString()).getNumberOfPages());

		// one file per selected page
		assertEquals("1", run(dir, 2, a, "0000", "2,3", out("each.pdf"), "0", "0", "1"));
		// Each page gets its own file, named after the output with a space and the page number.
		assertTrue(Files.exists(dir.resolve("each 2.pdf")) && Files.exists(dir.resolve("each 3.pdf")));
	}

	@Test
	void encryptAndDecrypt() throws Exception {
		String a = hex(Req.pdf(dir, "a.pdf", 3, false));
		assertEquals("1", run(dir, 3, a, "0000", hex("user"), hex("owner"), "10000000", "1", "1", out("enc.pdf"), "0"));
		String enc = dir.resolve("enc.pdf").toString();
		// Without a password, opening must fail; with the user password it opens and reports
		// printing allowed and copying refused.
		assertThrows(Exception.class, () -> new PdfReader(enc));
		PdfReader r = new PdfReader(enc, "user".getBytes());
		assertTrue(r.isEncrypted());
		assertTrue((r.getPermissions() & PdfWriter.ALLOW_PRINTING) != 0);
		assertEquals(0, r.getPermissions() & PdfWriter.ALLOW_COPY);
		// The info tool opens the encrypted file with the user password: 3 pages, the first 612 by
		// 792 with rotation 0.
		assertTrue(run(dir, 1000, hex(enc), hex("user")).startsWith("3\n612.0,792.0,0,"));

		// With the owner password and an all-zero permission field, the tool writes an unencrypted
		// copy.
		assertEquals("1", run(dir, 3, hex(enc), hex("owner"), "0000", "0000", "00000000", "1", "0", out("plain.pdf"), "0"));
		assertFalse(new PdfReader(dir.resolve("plain.pdf").toString()).isEncrypted());
	}

	@Test
	void handoutHeaderFooterAndWatermarks() throws Exception {
		String a = hex(Req.pdf(dir, "a.pdf", 3, false));
		// three pages as one handout sheet of 3 rows with borders and note lines
		assertEquals("1", run(dir, 4, a, "0000", "612000", "792000", "36000", "36000", "36000", "36000", "18000",
				"18000", "3", "1", "1", "1", "0", "0", "255", out("hand.pdf"), "0"));
		PdfReader r = new PdfReader(dir.resolve("hand.pdf").toString());
		assertEquals(1, r.getNumberOfPages());
		PdfDictionary res = (PdfDictionary) PdfReader.getPdfObject(r.getPageN(1).get(PdfName.RESOURCES));
		// The single sheet holds three XObjects, one for each of the three source pages.
		assertEquals(3, ((PdfDictionary) PdfReader.getPdfObject(res.get(PdfName.XOBJECT))).size());

		// numbered header on every page, footer left off page 1
		assertEquals("1", run(dir, 5, a, "0000", "0000", "1", "1", "1", hex("Page "), hex(" head"), "1", "1", "0", "1",
				hex("- "), hex(" -"), "2", hex("Helvetica"), hex("Helvetica"), "0", "0", "12", "0", "0", "255", "36",
				"36", "36", "36", out("hf.pdf"), "0", "0", "0"));
		r = new PdfReader(dir.resolve("hf.pdf").toString());
		// The header wraps the page number in its prefix and suffix ("Page 1 head"). Page 1 has no
		// footer, while page 2 does ("- 2 -").
		assertTrue(Req.text(r, 1).contains("Page 1 head") && !Req.text(r, 1).contains("- 1 -"));
		assertTrue(Req.text(r, 2).contains("- 2 -"));

		// text watermark along the diagonal, outlined
		assertEquals("1", run(dir, 6, a, "0000", "0000", hex("DRAFT"), "2", "2", hex("Helvetica"), hex("Helvetica"),
				"0", "0", "255", "0", "0", "0", "0", "0", "5", "1", out("wt.pdf"), "0"));
		// The watermark text can be extracted from the last page.
		assertTrue(Req.text(new PdfReader(dir.resolve("wt.pdf").toString()), 3).contains("DRAFT"));

		// image watermark at half size, rotated, with a link
		String jpg = hex(Req.image(dir, "photo.jpg", "jpg"));
		assertEquals("1", run(dir, 7, a, "0000", jpg, "50", "50", "30", "1", "0", "0", "1",
				hex("http://localhost/more"), out("wi.pdf"), "0"));
		r = new PdfReader(dir.resolve("wi.pdf").toString());
		assertEquals(1, Req.images(r, 2));
		// Page 2 has the watermark image plus one annotation, the link.
		assertEquals(1, Req.annots(r, 2).length);
	}

	@Test
	void imagesToPdf() throws Exception {
		String jpg = hex(Req.image(dir, "photo.jpg", "jpg")), tif = hex(Req.tiff(dir));
		// Pairs of name and path follow the count. One JPEG and the two-image TIFF give three
		// images on one page, and the page text includes the name scan_2.tif.
		assertEquals("1", run(dir, 8, "2", hex("photo.jpg"), jpg, hex("scan.tif"), tif, "612", "792", "36", "36", "36",
				"36", "2", "2", "18", "18", "1", "10", out("img.pdf"), "0"));
		PdfReader r = new PdfReader(dir.resolve("img.pdf").toString());
		assertEquals(1, r.getNumberOfPages());
		assertEquals(3, Req.images(r, 1));
		assertTrue(Req.text(r, 1).contains("scan_2.tif"));
	}

	@Test
	void rotateCropInfoAndPageCount() throws Exception {
		String a = hex(Req.pdf(dir, "a.pdf", 3, false));
		// 450 degrees is stored as 90; crop values are thousandths of a point
		assertEquals("1", run(dir, 9, a, "0000", "450,0,612000,0,792000,180,10000,600000,20000,700000,0,0,612000,0,792000",
				out("rot.pdf"), "0"));
		// Each page line reads width, height, rotation, then the crop box values. The request
		// order rotation, x1, x2, y1, y2 in thousandths means 10000, 600000, 20000, 700000 become
		// 10.0, 600.0, 20.0, 700.0.
		String[] lines = run(dir, 1000, out("rot.pdf"), "0000").split("\n");
		assertEquals("3", lines[0]);
		assertEquals("612.0,792.0,90,0.0,612.0,0.0,792.0", lines[1]);
		assertEquals("612.0,792.0,180,10.0,600.0,20.0,700.0", lines[2]);
		// the tool's own producer text goes first; the library adds its name after it
		assertTrue(unhex(lines[4]).split("\n")[6].contains(": Free PDF Writer and Tools; modified using iText"));

		// Only the first six entries and the last one are checked after the write; the seventh is
		// not compared.
		String info = "Title\nAuthor\nSubj\nKeys\nD:20200101000000\nMaker\nignored\n5";
		assertEquals("1", run(dir, 12, a, "0000", hex(info), out("info.pdf")));
		lines = run(dir, 1000, out("info.pdf"), "0000").split("\n");
		String decoded = unhex(lines[lines.length - 1]);
		assertTrue(decoded.startsWith("Title\nAuthor\nSubj\nKeys\nD:20200101000000\nMaker\n"));
		assertTrue(decoded.endsWith("\n5"));
	}

	@Test
	void formTools() throws Exception {
		String form = hex(Req.formPdf(dir));
		// Mode 2 lists name, value and type for each field. The leading "11" stays even when no
		// field is left, so it is not a field count.
		String list = run(dir, 11, "2", form, "0000", "0000", "0000", "0000", "0");
		assertTrue(list.startsWith("11\n") && list.contains("f1\nv1\nTX\n") && list.contains("agree\nOff\nBTN\n")
				&& list.contains("city\nP\nCH\n"));
		assertEquals("1", run(dir, 11, "3", form, "0000", out("set.pdf"), hex("f1"), hex("hello"), "0"));
		assertEquals("hello", new PdfReader(dir.resolve("set.pdf").toString()).getAcroFields().getField("f1"));
		// Mode 1 flattens and leaves no fields. Mode 0 also leaves none, shown by the bare "11\n"
		// listing.
		assertEquals("1", run(dir, 11, "1", form, "0000", out("flat.pdf"), "0000", "0000", "0"));
		assertTrue(new PdfReader(dir.resolve("flat.pdf").toString()).getAcroFields().getFields().isEmpty());
		assertEquals("1", run(dir, 11, "0", form, "0000", out("none.pdf"), "0000", "0000", "0"));
		assertEquals("11\n", run(dir, 11, "2", out("none.pdf"), "0000", "0000", "0000", "0000", "0"));
	}

	@Test
	void batchFillMergeAndSplitShowTrialWatermark() throws Exception {
		String form = hex(Req.formPdf(dir));
		// Pairs of field name and value, each hex-encoded and each followed by a comma.
		String values = hex("f1") + "," + hex("Filled") + "," + hex("agree") + "," + hex("Yes") + ",";
		assertEquals("1", run(dir, 1003, form, out("fill.pdf"), "0", "No", values));
		PdfReader r = new PdfReader(dir.resolve("fill.pdf").toString());
		assertEquals("Filled", r.getAcroFields().getField("f1"));
		assertEquals("Yes", r.getAcroFields().getField("agree"));
		assertEquals(1, Req.trialPages(r));
		// The flag 1 marks registration and "Flatten" chooses the output form; the unregistered
		// run kept its fields and got one trial page.
		assertEquals("1", run(dir, 1003, form, out("fillreg.pdf"), "1", "Flatten", values));
		r = new PdfReader(dir.resolve("fillreg.pdf").toString());
		assertTrue(r.getAcroFields().getFields().isEmpty());
		assertEquals(0, Req.trialPages(r));

		String a = hex(Req.pdf(dir, "a.pdf", 3, true)), b = hex(Req.pdf(dir, "b.pdf", 2, true));
		assertEquals("1", run(dir, 1004, "0", "3", a, b, out("merged.pdf")));
		r = new PdfReader(dir.resolve("merged.pdf").toString());
		assertEquals(5, r.getNumberOfPages());
		// The unregistered merge marks all five pages and keeps all five bookmarks.
		assertEquals(5, Req.trialPages(r));
		assertEquals(5, SimpleBookmark.getBookmark(r).size());

		// A range such as "2-3" selects those pages from the single input.
		assertEquals("1", run(dir, 1005, "0", "2-3", a, out("part.pdf")));
		r = new PdfReader(dir.resolve("part.pdf").toString());
		assertEquals(2, r.getNumberOfPages());
		assertEquals(2, Req.trialPages(r));
	}

	@Test
	void fdfExportImportFillAndFieldExport() throws Exception {
		String form = hex(Req.formPdf(dir));
		String values = hex("f1") + "," + hex("FromFdf") + "," + hex("f2") + "," + hex("Two") + ",";
		assertEquals("1", run(dir, 1006, out("v.fdf"), hex("form.pdf"), values));
		String imported = run(dir, 1007, out("v.fdf"));
		// The import answer is "1," followed by the same hex name and value pairs that went into
		// the export.
		assertTrue(imported.startsWith("1,") && imported.contains(hex("f1") + "," + hex("FromFdf") + ",")
				&& imported.contains(hex("f2") + "," + hex("Two") + ","));
		assertEquals("1", run(dir, 1008, out("v.fdf"), form, out("fdf.pdf"), "No", "0"));
		PdfReader r = new PdfReader(dir.resolve("fdf.pdf").toString());
		assertEquals("FromFdf", r.getAcroFields().getField("f1"));
		assertEquals(1, Req.trialPages(r));

		// unregistered: header and the first 10 fields only; registered: all 14
		assertEquals("1", run(dir, 1009, "0", form, out("f.csv")));
		List<String> csv = Files.readAllLines(dir.resolve("f.csv"));
		assertEquals("Field Names,Field Values", csv.get(0));
		// The header plus the first 10 fields gives 11 lines; registered, the header plus 14
		// fields gives 15.
		assertEquals(11, csv.size());
		assertEquals("1", run(dir, 1009, "1", form, out("f.txt")));
		assertEquals(15, Files.readAllLines(dir.resolve("f.txt")).size());
		assertEquals("1", run(dir, 1009, "0", form, out("all.fdf")));
		// Even with flag 0, the FDF output holds f12, past the tenth field.
		assertEquals("v12", new FdfReader(dir.resolve("all.fdf").toString()).getFieldValue("f12"));
	}

	@Test
	void readFormSelectPagesAndAddBlankPages() throws Exception {
		String form = hex(Req.formPdf(dir));
		String data = run(dir, 1010, form);
		// The 14 here matches the fourteen fields that the registered text export lists.
		assertTrue(data.startsWith("14\n"));
		String f1 = data.substring(data.indexOf("," + hex("f1") + ","));
		assertTrue(f1.substring(0, f1.indexOf('\n')).contains(",0,0,0,255,255,0,"), f1); // font black, background yellow

		String a = hex(Req.pdf(dir, "a.pdf", 3, true));
		String sel = run(dir, 1001, a, "0000", "3,1", out("picked.pdf"));
		// The pages are taken in the order "3,1", so the answer begins with a count of 2.
		assertTrue(sel.startsWith("2,0,612.0,792.0,612.0,792.0,0.0,0.0,612.0,0.0,792.0,2,612.0,"), sel);
		assertTrue(sel.endsWith("\n0\n"), sel);
		assertEquals(2, new PdfReader(dir.resolve("picked.pdf").toString()).getNumberOfPages());

		// a 300x400 yellow page before page 2, then a white page before page 1; bookmarks follow
		assertEquals("1", run(dir, 1011, a, "0000", "2", "2,255,255,0,300,400", "1,-1,0,0,612,792",
				out("blank.pdf"), "1", "0"));
		PdfReader r = new PdfReader(dir.resolve("blank.pdf").toString());
		assertEquals(5, r.getNumberOfPages());
		// Trace: inserting before page 2 gives 1,Y,2,3, and then inserting before page 1 gives
		// W,1,Y,2,3. The 300-wide yellow page is now page 3, and the chapters land on pages 2, 4
		// and 5.
		assertEquals(300f, r.getPageSize(3).getWidth());
		assertEquals("Chapter 1@2 Fit;Chapter 2@4 Fit;Chapter 3@5 Fit;", pages(SimpleBookmark.getBookmark(r)));
	}

	@Test
	void splitTakesAPageListedMoreOftenThanTheFileHasPages() throws Exception {
		String a = hex(Req.pdf(dir, "a.pdf", 2, false));
		// Page 1 listed three times in a two-page file still gives a single output page.
		assertEquals("1", run(dir, 2, a, "0000", "1,1,1", out("rep.pdf"), "0", "0"));
		assertEquals(1, new PdfReader(dir.resolve("rep.pdf").toString()).getNumberOfPages());
	}

	@Test
	void selectedPagesCarryNoCheckBoxOfAPageLeftOut() throws Exception {
		String a = hex(Req.pdf(dir, "a.pdf", 1, false)), form = hex(Req.formPdf(dir));
		assertEquals("1", run(dir, 1, "2", a, "0000", form, "0000", out("two.pdf"), "0"));
		// In the two-page file the form comes second, so selecting page 1 must list no BTN field.
		String sel = run(dir, 1001, out("two.pdf"), "0000", "1", out("one.pdf"));
		assertTrue(sel.endsWith("\n0\n"), sel);
		assertFalse(sel.contains("BTN,"), sel);
	}

	@Test
	void csvExportQuotesAValueHoldingACommaOrQuote() throws Exception {
		String form = hex(Req.formPdf(dir));
		// The value holds both a comma and quotes, so the CSV must wrap it in quotes and double
		// each inner quote.
		assertEquals("1", run(dir, 11, "3", form, "0000", out("set.pdf"), hex("f1"), hex("Smith, \"Jo\""), "0"));
		assertEquals("1", run(dir, 1009, "1", out("set.pdf"), out("f.csv")));
		assertTrue(Files.readAllLines(dir.resolve("f.csv")).contains("f1,\"Smith, \"\"Jo\"\"\""));
	}

	@Test
	void fdfFillLeavesNoBrokenFileWhenTheFdfIsMissing() throws Exception {
		String form = hex(Req.formPdf(dir));
		assertTrue(run(dir, 1008, out("none.fdf"), form, out("fdf.pdf"), "No", "1").startsWith("Error Message:"));
		// When the FDF is missing, the tool must answer with an error and leave no partial output
		// file.
		assertFalse(Files.exists(dir.resolve("fdf.pdf")));
	}
}
