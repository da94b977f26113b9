/*
 * Sets named fields of a PDF form from an inline list of name/value pairs and saves the result,
 * optionally flattened and watermarked. Action reads five newline-separated inputs in order:
 * source, save path, register flag, flatten keyword, pair list. It then walks the pair list with
 * the separate comma cursor on the same Tool_Token. If a step fails, the opened output stream is
 * closed and the partial file deleted. It returns "1" or "Error Message:" followed by the
 * exception text.
 */
package zalnelix;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Batch_FillForm {
	String inputData;
	//=====
	String FilePathName;
	String saveFilePathName;
	String csFlatten;
	int    registerFlag;
	//=====
	String formNameValues ;
	//------
	String outputData;
	
	Tool_Token token = new Tool_Token();
	public Batch_FillForm(String inputData) {
		this.inputData = inputData;
	}	
	public String Action(){
		outputData ="";
		Tool_Token token = new Tool_Token();
		token.posNewline =0;
		FilePathName=(token.Process_Int_to_Unicode(token.Token_Newline(inputData)));
		saveFilePathName=(token.Process_Int_to_Unicode(token.Token_Newline(inputData)));
		//if the value of registerFlag is 0, Means: Client(The output PDF will be has watermark)
		registerFlag=(Integer.parseInt(token.Token_Newline(inputData)));
		csFlatten = token.Token_Newline(inputData);
		//if csFlatten = Flatten;  Means: Flatten the PDF
		formNameValues=token.Token_Newline(inputData);
		//form names and values, comma separated: name,value,name,value,
		//---
		FileOutputStream fos = null;
		try {
			final PdfReader reader = new PdfReader(FilePathName);
			reader.consolidateNamedDestinations();
			fos = new FileOutputStream(saveFilePathName);
			final PdfStamper stamp = new PdfStamper(reader, fos);
			AcroFields form = stamp.getAcroFields();
			
			//======
			token.posComma=0;
			// Each pass consumes two comma tokens, a name then a value, both passed through
			// Process_Int_to_Unicode; a raw list "a,1,b,2," makes two setField calls. The loop
			// ends when posComma reaches the list length, so an empty list sets nothing.
			while (token.posComma<formNameValues.length())
			{
				String name =	token.Process_Int_to_Unicode(token.Token_Comma(formNameValues));
				String value=	token.Process_Int_to_Unicode(token.Token_Comma(formNameValues));
				form.setField(name,value);
			}//end of while (token.posComma<formNameValues.length())
			if (csFlatten.compareToIgnoreCase("Flatten")==0) {
				stamp.setFormFlattening(true);
			}
			if (registerFlag==0) {
				int cntTotalPages = reader.getNumberOfPages();
				for (int ip=1;ip<=cntTotalPages;ip++){
					PdfContentByte cb = stamp.getOverContent(ip);
					token.Add_PDFill_Watermark(reader, cb,ip,0,0);
				}
			}//if (registerFlag==0) {
			//========
			stamp.close();
			return ("1");
		}//try
		catch (Exception ex) {
				// fos is non-null only after the output was opened, so a failure while reading the
				// source leaves no file to delete.
				if (fos != null) {
					try { fos.close(); } catch (IOException ignored) { }
					new File(saveFilePathName).delete();
				}
				return ("Error Message:"+ ex.getMessage());
		}
	}//public String Action(inputData)
}//public class Batch_FillForm {
