/*
 * Test helpers that drive Class1.main the way the front end does and make and inspect the PDF and
 * image files it works on. A request is a temporary text file with the tool on its first line and
 * one argument per following line, usually hex-encoded by hex. Its path is the one argument to
 * Class1.main. While that call runs, System.out is swapped for a buffer and put back afterwards.
 * The input builders write a Letter PDF with numbered pages and optional outlines, a form PDF,
 * single images and a two-page TIFF into a given directory. The readers count annotations,
 * trial-link pages and image XObjects in the output through a PdfReader.
 */
package Main;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDestination;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfOutline;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.RadioCheckField;
import com.lowagie.text.pdf.TextField;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/** Writes request files the way the front end does, runs Class1.main on them and makes inputs. */
final class Req {
	private Req() {
	}

	/** The request string form: 4 upper-case hex digits per UTF-16 unit, "0000" for empty. */
	static String hex(String s) {
		// An empty string still yields one four-digit group, so an empty value never leaves a
		// blank request line.
		if (s.isEmpty()) {
			return "0000";
		}
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray()) {
			// Each UTF-16 unit becomes four digits, so "A/" gives "0041002F" and a character
			// outside the BMP, being a surrogate pair, gives eight.
			b.append(String.format("%04X", (int) c));
		}
		return b.toString();
	}

	static String hex(Path p) {
		return hex(p.toString());
	}

	/** Runs Class1.main with one argument and returns what it printed. */
	static String main(String arg) {
		// System.out is process-wide, so it is restored in finally; otherwise an exception from
		// Class1.main would leave later output going into this buffer.
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush makes every println reach the buffer, and UTF-8 here matches the decoding on
		// the return line.
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
		try {
			Class1.main(new String[] { arg });
		} finally {
			System.setOut(old);
		}
		return out.toString(StandardCharsets.UTF_8);
	}

	/** Writes "tool\nline\nline..." into dir and runs it. */
	static String run(Path dir, Object tool, String... lines) throws Exception {
		// createTempFile picks a unique name inside dir, so several runs in one directory do not
		// overwrite each other's requests.
		Path req = Files.createTempFile(dir, "req", ".txt");
		// With no lines the file is "tool\n". There is no trailing newline after the last line,
		// and characters outside US-ASCII are replaced by '?', which is why hex-encoded values are
		// used.
		Files.write(req, (tool + "\n" + String.join("\n", lines)).getBytes(StandardCharsets.US_ASCII));
		return main(req.toString());
	}

	/** A Letter PDF whose pages say "Page n" and, if asked, have one outline entry each. */
	static Path pdf(Path dir, String name, int pages, boolean outlines) throws Exception {
		Path p = dir.resolve(name);
		Document doc = new Document(PageSize.LETTER);
		PdfWriter w = PdfWriter.getInstance(doc, new FileOutputStream(p.toFile()));
		doc.open();
		for (int i = 1; i <= pages; i++) {
			if (i > 1) {
				// The opened document already sits on page 1, so a new page is started only from
				// the second one on.
				doc.newPage();
			}
			doc.add(new Paragraph("Page " + i));
			if (outlines) {
				// The constructor attaches the entry to the root outline itself, so the object
				// needs no variable.
				new PdfOutline(w.getRootOutline(), new PdfDestination(PdfDestination.FIT), "Chapter " + i);
			}
		}
		doc.close();
		return p;
	}

	/** One page with text fields f1..f12 (values v1..v12, f1 on yellow), a check box and a combo box. */
	static Path formPdf(Path dir) throws Exception {
		Path p = dir.resolve("form.pdf");
		Document doc = new Document(PageSize.LETTER);
		PdfWriter w = PdfWriter.getInstance(doc, new FileOutputStream(p.toFile()));
		doc.open();
		doc.add(new Paragraph("Form"));
		for (int i = 1; i <= 12; i++) {
			// Field i spans y from 700-30i to 720-30i: f1 sits at 670..690 and f12 at 340..360,
			// each 20 points high with 10 points between fields.
			TextField tf = new TextField(w, new Rectangle(50, 700 - i * 30, 250, 720 - i * 30), "f" + i);
			tf.setText("v" + i);
			tf.setBackgroundColor(i == 1 ? Color.yellow : null);
			w.addAnnotation(tf.getTextField());
		}
		w.addAnnotation(new RadioCheckField(w, new Rectangle(300, 600, 320, 620), "agree", "Yes").getCheckField());
		TextField combo = new TextField(w, new Rectangle(300, 500, 450, 520), "city");
		combo.setChoices(new String[] { "Paris", "Rome" });
		// Exports run parallel to the choices, so Paris exports P and Rome exports R.
		combo.setChoiceExports(new String[] { "P", "R" });
		w.addAnnotation(combo.getComboField());
		doc.close();
		return p;
	}

	static BufferedImage picture(int w, int h) {
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(Color.red);
		g.fillRect(0, 0, w, h);
		g.setColor(Color.blue);
		// Integer division sets the blue oval at (w/10, h/10) with size w/2 by h/2; for 100x50
		// that is at (10, 5), 50 by 25, on the red ground.
		g.fillOval(w / 10, h / 10, w / 2, h / 2);
		g.dispose();
		return bi;
	}

	/** A 100x50 picture in the given ImageIO format. */
	static Path image(Path dir, String name, String format) throws Exception {
		Path p = dir.resolve(name);
		ImageIO.write(picture(100, 50), format, p.toFile());
		return p;
	}

	/** A two-page TIFF: 100x50 and 60x80. */
	static Path tiff(Path dir) throws Exception {
		Path p = dir.resolve("scan.tif");
		// next() throws NoSuchElementException when the runtime has no TIFF writer.
		ImageWriter tw = ImageIO.getImageWritersByFormatName("tiff").next();
		try (ImageOutputStream os = ImageIO.createImageOutputStream(p.toFile())) {
			tw.setOutput(os);
			// prepareWriteSequence must come before writeToSequence, and endWriteSequence must
			// finish the file before try-with-resources closes the stream; each call adds one
			// page.
			tw.prepareWriteSequence(null);
			tw.writeToSequence(new IIOImage(picture(100, 50), null, null), null);
			tw.writeToSequence(new IIOImage(picture(60, 80), null, null), null);
			tw.endWriteSequence();
		}
		return p;
	}

	static String text(PdfReader r, int page) throws Exception {
		// Page numbers start at 1.
		return new PdfTextExtractor(r).getTextFromPage(page);
	}

	static PdfDictionary[] annots(PdfReader r, int page) {
		// The Annots entry may be an indirect reference, so it is resolved first; a page without
		// it gives an empty array instead of null.
		PdfArray a = (PdfArray) PdfReader.getPdfObject(r.getPageN(page).get(PdfName.ANNOTS));
		if (a == null) {
			return new PdfDictionary[0];
		}
		PdfDictionary[] d = new PdfDictionary[a.size()];
		for (int i = 0; i < d.length; i++) {
			d[i] = (PdfDictionary) PdfReader.getPdfObject((PdfObject) a.getArrayList().get(i));
		}
		return d;
	}

	/** Number of pages that carry the unregistered-mode link (the trial watermark). */
	static int trialPages(PdfReader r) {
		int n = 0;
		for (int p = 1; p <= r.getNumberOfPages(); p++) {
			for (PdfDictionary d : annots(r, p)) {
				// A is the annotation's action dictionary; annotations without one are skipped.
				PdfDictionary a = (PdfDictionary) PdfReader.getPdfObject(d.get(PdfName.A));
				if (a != null && PdfName.LINK.equals(d.get(PdfName.SUBTYPE))
						&& String.valueOf(a.get(PdfName.URI)).contains("pdf-editor.example")) {
					n++;
					// The break counts a page at most once, however many matching links it holds.
					break;
				}
			}
		}
		return n;
	}

	/** Number of image XObjects used directly on a page. */
	static int images(PdfReader r, int page) {
		// The page must have a Resources entry, or the next line throws NullPointerException.
		PdfDictionary res = (PdfDictionary) PdfReader.getPdfObject(r.getPageN(page).get(PdfName.RESOURCES));
		PdfDictionary xo = (PdfDictionary) PdfReader.getPdfObject(res.get(PdfName.XOBJECT));
		int n = 0;
		if (xo != null) {
			for (Object k : xo.getKeys()) {
				PdfDictionary x = (PdfDictionary) PdfReader.getPdfObject(xo.get((PdfName) k));
				// Only entries of the page's own XObject dictionary are counted; images inside
				// form XObjects are not looked at.
				if (PdfName.IMAGE.equals(x.get(PdfName.SUBTYPE))) {
					n++;
				}
			}
		}
		return n;
	}
}
