/*
 * Rewrites the document-information entries of a PDF, which may be opened with a password, and
 * saves the result to a new path. Action reads four encoded tokens from inputData (source path,
 * password, a newline-separated info block, target path) and then splits the info block with the
 * same Tool_Token cursor into eight values. These are merged into the reader's existing info map
 * and written through PdfStamper. The method returns "1" on success, otherwise "Error Message:"
 * plus the exception text.
 */
package zalnelix;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.HashMap;

public class Tool_Information
{
	String inputData;
	String FilePathName;
	String FilePassWord;
	String saveFilePathName;
	String csInfo;

	String outputData;

	String Title; //Document title
	String Author; //Name of the person who created the document
	String Subject; //Subject of the document
	String Keywords; //Keywords associated with the document
	String CreationDate; //Date and time the document was originally created
	String Creator; //Name of the application that originally created the document.
	String Producer; //Name of the application that converted the document from native format to Adobe PDF
	String pdfversion;

	Tool_Token token = new Tool_Token();

	public Tool_Information(String inputData)
	{
		this.inputData = inputData;
	}

	public String Action()
	{
		this.outputData = "";
		Tool_Token token = new Tool_Token();
		token.posNewline = 0;

		this.FilePathName = token.Process_Int_to_Unicode(token.Token_Newline(this.inputData));
		this.FilePassWord =token.Process_Int_to_Unicode(token.Token_Newline(this.inputData));
		this.csInfo =token.Process_Int_to_Unicode(token.Token_Newline(this.inputData));
		this.saveFilePathName = token.Process_Int_to_Unicode(token.Token_Newline(this.inputData));

		// The cursor is reset because the same token object is now reading csInfo. Without the
		// reset, reading would continue from the offset reached in inputData.
		token.posNewline = 0;
		Title = token.Token_Newline(this.csInfo);
		Author = token.Token_Newline(this.csInfo);
		Subject = token.Token_Newline(this.csInfo);
		Keywords = token.Token_Newline(this.csInfo);
		CreationDate = token.Token_Newline(this.csInfo);
		Creator = token.Token_Newline(this.csInfo);
		Producer = token.Token_Newline(this.csInfo);
		pdfversion = token.Token_Newline(this.csInfo);

		FileOutputStream fos = null;
		try
		{
			int iter = 0;
			ByteArrayOutputStream baos = null;
			PdfReader reader = null;
			PdfStamper stamp = null;

			// An empty password opens the file without one.
			if(FilePassWord.length() < 1)
				reader = new PdfReader(FilePathName);
			else
				reader = new PdfReader(FilePathName, FilePassWord.getBytes());

			// Because hm starts from the file's existing info, any entries not overwritten below
			// keep their original values.
			HashMap hm= reader.getInfo();
			hm.put("Title", Title);
			hm.put("Author", Author);
			hm.put("Subject", Subject);
			hm.put("Keywords", Keywords);
			hm.put("CreationDate", CreationDate);		
			hm.put("Creator", Creator);
			// The Producer entry gets this fixed string rather than the Producer value parsed from
			// csInfo.
			hm.put("Producer", "PDFill: Free PDF Writer and Tools");

			fos = new FileOutputStream(saveFilePathName);
			// Only the first character of pdfversion is passed as the version character, such as
			// "4" for PDF 1.4. An empty string leaves the version to PdfStamper's default.
			if(pdfversion.length() > 0)
				stamp = new PdfStamper(reader, fos, pdfversion.charAt(0));
			else
				stamp = new PdfStamper(reader, fos);
			
			stamp.setMoreInfo(hm);
			stamp.close();

		    return "1";
		} catch (Exception e)
		{
			// Closing here releases the output file handle before the error text is returned.
			if(fos != null)
			{
				try { fos.close(); } catch (Exception ignore) { }
			}
			return "Error Message:" + e.getMessage();
		}
		
	}
}
