package zalnelix;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.CMYKColor;
import com.lowagie.text.pdf.GrayColor;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfRectangle;
import com.lowagie.text.pdf.PdfString;

import java.awt.Color;
import java.util.ArrayList;

/**
 * Members that the tools call on iText objects but that no served iText release has. Each call
 * site passes the iText object as the first argument.
 */
public class Wang {

	/**
	 * Sets the Producer of the document info that a stamper writes for this reader. A stamper adds
	 * its own library name after it.
	 */
	public static void SetProducer(PdfReader reader, String producer) {
		PdfDictionary info = (PdfDictionary) PdfReader.getPdfObject(reader.getTrailer().get(PdfName.INFO));
		if (info == null) {
			info = new PdfDictionary();
			reader.getTrailer().put(PdfName.INFO, info);
		}
		info.put(PdfName.PRODUCER, new PdfString(producer, PdfString.TEXT_UNICODE));
	}

	/** Sets the page's /Rotate to degrees, brought into 0..359. */
	public static void SetRotation(PdfReader reader, int pageNum, int degrees) {
		degrees %= 360;
		if (degrees < 0) {
			degrees += 360;
		}
		reader.getPageN(pageNum).put(PdfName.ROTATE, new PdfNumber(degrees));
	}

	/** Sets the page's /CropBox; getCropBox then answers the new box. */
	public static void SetCropBox(PdfReader reader, int pageNum, Rectangle cropBox) {
		reader.getPageN(pageNum).put(PdfName.CROPBOX, new PdfRectangle(cropBox));
	}

	/**
	 * Like PdfContentByte.arc, but continues the current path: the arc's start point is joined
	 * with a line instead of starting a new subpath, so several arcs and lines make one outline.
	 */
	public static void arcWang(PdfContentByte cb, float x1, float y1, float x2, float y2,
			float startAng, float extent) {
		ArrayList ar = PdfContentByte.bezierArc(x1, y1, x2, y2, startAng, extent);
		if (ar.isEmpty()) {
			return;
		}
		float[] pt = (float[]) ar.get(0);
		cb.lineTo(pt[0], pt[1]);
		for (int k = 0; k < ar.size(); ++k) {
			pt = (float[]) ar.get(k);
			cb.curveTo(pt[2], pt[3], pt[4], pt[5], pt[6], pt[7]);
		}
	}

	/** Colour of an /MK colour array: 1 entry gray, 3 RGB, 4 CMYK; other sizes and null give null. */
	public static Color getMKColor(PdfArray ar) {
		if (ar == null) {
			return null;
		}
		ArrayList c = ar.getArrayList();
		switch (c.size()) {
		case 1:
			return new GrayColor(num(c, 0));
		case 3:
			return new Color(clip(num(c, 0)), clip(num(c, 1)), clip(num(c, 2)));
		case 4:
			return new CMYKColor(num(c, 0), num(c, 1), num(c, 2), num(c, 3));
		default:
			return null;
		}
	}

	private static float num(ArrayList c, int i) {
		return ((PdfNumber) PdfReader.getPdfObject((com.lowagie.text.pdf.PdfObject) c.get(i))).floatValue();
	}

	private static float clip(float v) {
		return v < 0 ? 0 : (v > 1 ? 1 : v);
	}
}
