/*
 * Reads a request file named by the first argument, parses its first line as a numeric tool type,
 * and hands the rest of the file to the matching tool, whose result string is printed to standard
 * output. Type 1000 is handled here by GetPdfTotalPages, and type 1010 builds a form reader over
 * every page of the named PDF. Failures inside the try block come back as printed text starting
 * with "Error Message", so the caller reads every answer, good or bad, from standard output.
 */
package Main;

import com.lowagie.text.pdf.PdfReader;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

import zalnelix.Batch_Export;
import zalnelix.Batch_FDF;
import zalnelix.Batch_FillForm;
import zalnelix.Batch_Merge;
import zalnelix.Batch_Split;
import zalnelix.FDF_Export;
import zalnelix.FDF_Import;
import zalnelix.FillPage;
import zalnelix.GreatPDF;
import zalnelix.SelectPage;
import zalnelix.Tool_AddBlank;
import zalnelix.Tool_Concat;
import zalnelix.Tool_Encrypt;
import zalnelix.Tool_Handout;
import zalnelix.Tool_HeadFoot;
import zalnelix.Tool_ImageSize;
import zalnelix.Tool_Image_to_PDF;
import zalnelix.Tool_Information;
import zalnelix.Tool_PDF_Form;
import zalnelix.Tool_Read_Form;
import zalnelix.Tool_Rotate;
import zalnelix.Tool_Split;
import zalnelix.Tool_Token;
import zalnelix.Tool_Watermark_Image;
import zalnelix.Tool_Watermark_Text;

public class Class1 {
	public static StringBuffer m_InputString = new StringBuffer();

	public static void main(String[] args) {

		// This runs before the try block, so a call with no arguments throws an uncaught exception
		// instead of printing an error message.
		String inputFileName = args[0];

		// GETVERSION is matched against the argument itself, not against file contents, and is
		// answered before any file is opened.
		if (inputFileName.compareTo("GETVERSION") == 0) {
			System.out.print("PlotSoft PDFill 8.0");
			return;
		}

		try {
			RandomAccessFile readFile = new RandomAccessFile(inputFileName, "r");
			// The whole request is held in one array sized from the file length, so the scan and
			// every payload below index into this buffer.
			int length = (int) readFile.length();
			byte[] Buffers = new byte[length];
			readFile.read(Buffers);
			readFile.close();

			// The first line of the input file holds the tool type; the rest is the tool's input
			int iPos = 0;

			// If the file holds no newline (byte 10), iPos stays 0, the type is parsed from an
			// empty string and parseInt throws NumberFormatException, reported as an error.
			for (int i = 0; i < length; i++) {
				if (Buffers[i] == 10) {
					iPos = i;
					break;
				}
			}

			// A Windows line ending leaves a trailing carriage return here, which parseInt
			// rejects (an error answer); the first line must end in a bare newline.
			int toolType = Integer.parseInt(new String(Buffers, 0, iPos));

			// Every tool except 1002 receives the bytes after the first newline decoded with the
			// platform default charset. For example, with "3\nabc" iPos is 1 and the payload is
			// the 3 bytes at offset 2. Type 10 and unknown types answer with an error.
			switch (toolType) {
			case 0: {
				Tool_ImageSize tc0 = new Tool_ImageSize(new String(Buffers,
						iPos + 1, length - iPos - 1));
				System.out.print(tc0.Action());
				break;
			}

			case 1: {
				Tool_Concat tc1 = new Tool_Concat(new String(Buffers, iPos + 1,
						length - iPos - 1));
				System.out.print(tc1.Action());
				break;
			}

			case 2: {
				Tool_Split tc2 = new Tool_Split(new String(Buffers, iPos + 1,
						length - iPos - 1));
				System.out.print(tc2.Action());
				break;
			}

			case 3: {
				Tool_Encrypt tc3 = new Tool_Encrypt(new String(Buffers,
						iPos + 1, length - iPos - 1));
				System.out.print(tc3.Action());
				break;
			}

			case 4: {
				Tool_Handout tc4 = new Tool_Handout(new String(Buffers,
						iPos + 1, length - iPos - 1));
				System.out.print(tc4.Action());
				break;
			}

			case 5: {
				Tool_HeadFoot tc5 = new Tool_HeadFoot(new String(Buffers,
						iPos + 1, length - iPos - 1));
				System.out.print(tc5.Action());
				break;
			}

			case 6: {
				Tool_Watermark_Text tc6 = new Tool_Watermark_Text(new String(
						Buffers, iPos + 1, length - iPos - 1));
				System.out.print(tc6.Action());
				break;
			}

			case 7: {
				Tool_Watermark_Image tc7 = new Tool_Watermark_Image(new String(
						Buffers, iPos + 1, length - iPos - 1));
				System.out.print(tc7.Action());
				break;
			}

			case 8: {
				Tool_Image_to_PDF tc8 = new Tool_Image_to_PDF(new String(
						Buffers, iPos + 1, length - iPos - 1));
				System.out.print(tc8.Action());
				break;
			}

			case 9: {
				Tool_Rotate tc9 = new Tool_Rotate(new String(Buffers,
						iPos + 1, length - iPos - 1));
				System.out.print(tc9.Action());
				break;
			}

			case 11: {
				Tool_PDF_Form tc11 = new Tool_PDF_Form(new String(Buffers,
						iPos + 1, length - iPos - 1));
				System.out.print(tc11.Action());
				break;
			}

			case 12: {
				Tool_Information t12 = new Tool_Information(new String(Buffers,
						iPos + 1, length - iPos - 1));
				System.out.print(t12.Action());
				break;
			}


			case 100: {
				GreatPDF gp = new GreatPDF(new String(Buffers,
						iPos + 1, length - iPos - 1));
				System.out.print(gp.Action());
				break;
			}


			case 1000: {
				System.out.print(GetPdfTotalPages(new String(Buffers, iPos + 1,
						length - iPos - 1)));
				break;
			}

			case 1001: {
				SelectPage sp = new SelectPage(new String(Buffers, iPos + 1,
						length - iPos - 1));
				System.out.print(sp.Action());
				break;
			}

			case 1002: {
				// FillPage gets the entire raw buffer, type line included, with no charset
				// decoding, unlike every other tool.
				FillPage fp = new FillPage(Buffers);
				System.out.print(fp.Action());
				break;
			}

			case 1003: {

				Batch_FillForm bf = new Batch_FillForm(new String(Buffers,
						iPos + 1, length - iPos - 1));
				System.out.print(bf.Action());

				break;
			}

			case 1004: {

				Batch_Merge bm = new Batch_Merge(new String(Buffers, iPos + 1,
						length - iPos - 1));
				System.out.print(bm.Action());
				break;
			}

			case 1005: {

				Batch_Split bs = new Batch_Split(new String(Buffers, iPos + 1,
						length - iPos - 1));
				System.out.print(bs.Action());
				break;
			}

			case 1006: {

				FDF_Export fe = new FDF_Export(new String(Buffers,
						iPos + 1, length - iPos - 1));
				System.out.print(fe.Action());
				break;
			}

			case 1007: {

				FDF_Import fi = new FDF_Import(new String(Buffers,
						iPos + 1, length - iPos - 1));
				System.out.print(fi.Action());
				break;
			}

			case 1008: {
				Batch_FDF bfdf = new Batch_FDF(new String(Buffers, iPos + 1,
						length - iPos - 1));
				System.out.print(bfdf.Action());
				break;
			}

			case 1009: {
				Batch_Export bexport = new Batch_Export(new String(Buffers,
						iPos + 1, length - iPos - 1));
				System.out.print(bexport.Action());
				break;
			}

			case 1010: {


				// The payload here is only a token-encoded file name, decoded by
				// Process_Int_to_Unicode, and no password is read, so the file is opened without
				// one.
				String fileName = new String(Buffers, iPos + 1, length - iPos
						- 1);
				Tool_Token token = new Tool_Token();
				fileName = token.Process_Int_to_Unicode(fileName);

				PdfReader reader = new PdfReader(fileName);
				int totalPages = reader.getNumberOfPages();
				// Array index ii stands for page ii+1, and every flag is set to 1 before the array
				// and page count go to Tool_Read_Form.
				int[] PageFlag = new int[totalPages];
				for (int ii = 0; ii < totalPages; ii++) {
					PageFlag[ii] = 1;
				}

				Tool_Read_Form rf = new Tool_Read_Form(reader, PageFlag,
						totalPages);
				System.out.print(rf.GetFormData_for_MFC());
				break;
			}

			case 1011: {

				Tool_AddBlank addblank = new Tool_AddBlank(new String(Buffers,
						iPos + 1, length - iPos - 1));
				System.out.print(addblank.Action());
				break;
			}

			default:
				System.out.print("Error Message: unknown tool type " + toolType);
				break;
			}

		} catch (Exception e) {
			// Failures outside the tools, such as a missing request file or a tool type that is
			// not a number, are reported the same way.
			System.out.println("Error Message: " + e.getMessage());
		}
	}

	/**
	 * Expects the input as a token-encoded file path, a newline and a token-encoded password,
	 * which may be empty. The reply is the page count, one line per page, then seven document info
	 * lines and the PDF version. For a two-page Letter file the reply begins
	 * "2\n612.0,792.0,0,0.0,612.0,0.0,792.0\n" followed by the second page's line.
	 */
	public static String GetPdfTotalPages(String input) {
		String password = "";
		String filePathName = "";
		try {
			int lenAll = input.length();
			// With no newline, indexOf gives -1 and substring throws, so the catch returns an
			// error whose FileName part is still empty.
			int split = input.indexOf("\n");
			filePathName = input.substring(0, split);
			password = input.substring(split + 1, lenAll);
			Tool_Token token = new Tool_Token();
			filePathName = token.Process_Int_to_Unicode(filePathName);
			password = token.Process_Int_to_Unicode(password);
			PdfReader reader = null;
			// An empty password opens the file directly; otherwise the password's bytes in the
			// platform default charset go to PdfReader.
			if (password.length() < 1)
				reader = new PdfReader(filePathName);
			else
				reader = new PdfReader(filePathName, password.getBytes());
			int cntPages = reader.getNumberOfPages();
			String cs = "" + cntPages;

			// PdfReader numbers pages from 1, so the loop runs 1 through cntPages inclusive.
			for (int i = 1; i <= cntPages; i++) {
				// Width and height come from the page size without rotation applied, and the
				// rotation is reported separately. The crop box gives the four edges in left,
				// right, bottom, top order, seven comma-separated values per page.
				String cs1 = "" + reader.getPageSize(i).getWidth() + ","
						+ reader.getPageSize(i).getHeight() + ","
						+ reader.getPageRotation(i) + ","
						+ reader.getCropBox(i).getLeft() + ","
						+ reader.getCropBox(i).getRight() + ","
						+ reader.getCropBox(i).getBottom() + ","
						+ reader.getCropBox(i).getTop();
				cs = cs + '\n' + cs1;
			}

			// Missing info keys become empty strings so that each of the seven fields still takes
			// exactly one line and the reply can be read by position.
			HashMap hm = reader.getInfo();
			String Title = (String) hm.get("Title");
			if (Title == null)
				Title = "";
			String Author = (String) hm.get("Author");
			if (Author == null)
				Author = "";
			String Subject = (String) hm.get("Subject");
			if (Subject == null)
				Subject = "";
			String Keywords = (String) hm.get("Keywords");
			if (Keywords == null)
				Keywords = "";
			String CreationDate = (String) hm.get("CreationDate");
			if (CreationDate == null)
				CreationDate = "";
			String Creator = (String) hm.get("Creator");
			if (Creator == null)
				Creator = "";
			String Producer = (String) hm.get("Producer");
			if (Producer == null)
				Producer = "";
			// getPdfVersion returns the minor version digit as a char, so a 1.4 file yields "4".
			String Version = "" + reader.getPdfVersion();

			String csTmp = Title + '\n' + Author + '\n' + Subject + '\n'
					+ Keywords + '\n' + CreationDate + '\n' + Creator + '\n'
					+ Producer + '\n' + Version;

			Tool_Token tool_token = new Tool_Token();
			// Only the info and version lines are encoded with Process_Unicode_to_Int; the count
			// and page lines before them stay plain text.
			csTmp = tool_token.Process_Unicode_to_Int(csTmp);

			cs = cs + "\n" + csTmp;

			return cs;
		} catch (Exception e) {
			return "Error Message:" + e.getMessage() + "\nFileName:"
					+ filePathName;
		}
	}
}
