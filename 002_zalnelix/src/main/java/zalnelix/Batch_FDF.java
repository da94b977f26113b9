/*
 * Fills a PDF form from an FDF file and saves the result, optionally flattened and watermarked.
 * Action reads five newline-separated inputs in order: FDF path, source PDF, save path, flatten
 * keyword, register flag. It opens a stamper over the source, copies the FDF values into its
 * fields, and closes the stamper to write the file. It returns "1" or "Error Message:" followed by
 * the exception text.
 */
package zalnelix;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.FdfReader;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Batch_FDF {
	String inputData;
	//=====
	String FDFPathName;
	String FilePathName;
	String saveFilePathName;
	String csFlatten;
	int    registerFlag;
	//------
	String outputData;
	
	Tool_Token token = new Tool_Token();
	public Batch_FDF(String inputData) {
		this.inputData = inputData;
	}	
	public String Action(){
		outputData ="";
		Tool_Token token = new Tool_Token();
		token.posNewline =0;
		FDFPathName=(token.Process_Int_to_Unicode(token.Token_Newline(inputData)));
		FilePathName=(token.Process_Int_to_Unicode(token.Token_Newline(inputData)));
		saveFilePathName=(token.Process_Int_to_Unicode(token.Token_Newline(inputData)));
		// Only the word "Flatten", in any letter case, turns on flattening; any other token leaves
		// the fields editable.
		csFlatten = token.Token_Newline(inputData);
		registerFlag=(Integer.parseInt(token.Token_Newline(inputData)));//0-->with watermark
		FileOutputStream saveStream = null;
		try {
			final PdfReader reader = new PdfReader(FilePathName);
			reader.consolidateNamedDestinations();
			// The output stream is opened here; if a later step fails, the stream is closed and
			// the partial save file is removed.
			saveStream = new FileOutputStream(saveFilePathName);
			final PdfStamper stamp = new PdfStamper(reader, saveStream);
			AcroFields form = stamp.getAcroFields();
			final FdfReader fdf = new FdfReader(FDFPathName);
			form.setFields(fdf);
			if (csFlatten.compareToIgnoreCase("Flatten")==0) {
				stamp.setFormFlattening(true);
			}
			// With flag 0, every page from 1 to the page count gets Add_PDFill_Watermark on its
			// over-content layer; page numbers start at 1.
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
				if (saveStream != null) {
					try {
						saveStream.close();
					} catch (IOException closeEx) {
					}
					new File(saveFilePathName).delete();
				}
				return ("Error Message:"+ ex.getMessage());
		}
	}//public String Action(inputData)
}//public class Batch_FDF {
