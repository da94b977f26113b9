/*
 * Sets a rotation and a crop box for every page of a PDF and writes the result to a new file.
 * Action reads newline-separated input: an encoded source path, an encoded password, the page
 * settings list, an encoded save path and an integer flag. It returns "1" on success or an error
 * message.
 */
package zalnelix;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

public class Tool_Rotate
{
	String inputData;
	String FilePathName;
	String FilePassWord;
	String pdfPagesRotate;
	String saveFilePathName;
	int registerFlag;
	String outputData;

	public Tool_Rotate(String inputData)
	{
		this.inputData = inputData;
	}
	public String Action()
	{
		outputData = "";
		Tool_Token token = new Tool_Token();
		// Token positions are reset before reading, because the tokenizer keeps its place between
		// calls.
		token.posNewline = 0;
		FilePathName  	= token.Process_Int_to_Unicode(token.Token_Newline(inputData));
		FilePassWord  	= token.Process_Int_to_Unicode(token.Token_Newline(inputData));
		pdfPagesRotate	= token.Token_Newline(inputData);
		saveFilePathName= token.Process_Int_to_Unicode(token.Token_Newline(inputData));
		registerFlag = Integer.parseInt(token.Token_Newline(inputData));

		try
		{
			int iter = 0;
			ByteArrayOutputStream baos = null;
			PdfReader reader = null;
			PdfStamper stamp = null;

			// An empty password opens the file without one.
			if( FilePassWord.length() < 1){ reader = new PdfReader(FilePathName);}
			else{ reader = new PdfReader(FilePathName, FilePassWord.getBytes());}
			FileOutputStream fos = null;
			try
			{

			reader.consolidateNamedDestinations();
			Wang.SetProducer(reader, "PDFill: Free PDF Writer and Tools");
			int cntPage = reader.getNumberOfPages();

			// Per page: degree, then left, right, bottom, top in thousandths
			Rectangle cropbox;
			token.posComma = 0;
			for( int i = 1; i <= cntPage; i++)
			{
				// The settings list is read in page order, five values per page, so it must hold
				// five entries for every page.
				int degree = Integer.parseInt(token.Token_Comma(pdfPagesRotate));
				// Integers are divided by 1000, so an input of 612000 becomes 612.0.
				float L = (Integer.parseInt(token.Token_Comma(pdfPagesRotate)))/1000.0f;
				float R = (Integer.parseInt(token.Token_Comma(pdfPagesRotate)))/1000.0f;
				float B = (Integer.parseInt(token.Token_Comma(pdfPagesRotate)))/1000.0f;
				float T = (Integer.parseInt(token.Token_Comma(pdfPagesRotate)))/1000.0f;
				Wang.SetRotation(reader, i, degree);
				cropbox = new Rectangle(L,B,R,T);
				Wang.SetCropBox(reader, i, cropbox);
			}  // for( int i = 1; i <= cntPage; i++)

			fos = new FileOutputStream(saveFilePathName);
			stamp = new PdfStamper(reader, fos);
			// Closing the stamper writes the changed document to the output stream.
			stamp.close();
			}
			finally
			{
				// The stream and the reader are closed even when a step fails; the outer catch
				// then turns the exception into an error message.
				if( fos != null) fos.close();
				reader.close();
			}

			return "1";
		} // try
		catch (Exception e )
		{ return "Error Message:" + e.getMessage(); }
	}  // public String Action()
}
