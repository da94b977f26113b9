/*
 * Extracts a page selection from one PDF into a new file, watermarking each extracted page when
 * the flag is 0. The newline-separated inputs are the flag, page selection, source path and save
 * path. Flag 1 copies the selected pages straight to the save file. Flag 0 copies them into
 * memory, reopens the bytes, and stamps each page into the save file. Action uses the instance
 * token field, so its cursor is reset at the start of each call.
 */
package zalnelix;

import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfCopyFields;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Batch_Split {
	String inputData;
	//========
	String FilePathName;
	String pdfPagesSelection;
	String saveFilePathName;
	int    registerFlag;
	//------
	String outputData;
    int    method=0;

	Tool_Token token = new Tool_Token();
	public Batch_Split(String inputData) {
		this.inputData = inputData;
	}	
	public String Action(){
		outputData ="";
		token.posNewline =0;
		//---										    
		registerFlag=(Integer.parseInt(token.Token_Newline(inputData)));//0-->with watermark
		pdfPagesSelection=token.Token_Newline(inputData);
		FilePathName=(token.Process_Int_to_Unicode(token.Token_Newline(inputData)));
		saveFilePathName=(token.Process_Int_to_Unicode(token.Token_Newline(inputData)));// the output file name
		PdfReader reader = null;
		FileOutputStream fos = null;
		try {
			ByteArrayOutputStream baos = null;
			PdfWriter writer = null;
			PdfContentByte cb = null;
			PdfCopy copier = null;
			PdfStamper stamp = null;
			PdfCopyFields copy = null;
			//---
			reader = new PdfReader(FilePathName);//(File source PDF)
			reader.consolidateNamedDestinations();
			// step 2: we get the number of pages of the original file.
			int cntTotalPages = reader.getNumberOfPages();
			baos = new ByteArrayOutputStream();
			//-----------
			if (registerFlag==1){
				fos = new FileOutputStream(saveFilePathName);
				copy = new PdfCopyFields(fos);
			}
			else {
				copy = new PdfCopyFields(baos);
			}
			//-----------
			copy.addDocument(reader,pdfPagesSelection);
			//--------
			copy.close();//Must be closed after bringing in the pdf pages
			//-------			
			if (registerFlag==0) {
				// The source reader is closed before reader is replaced by one over the buffered
				// copy, so finally only has to close the latest reader.
				reader.close();
				reader = new PdfReader(baos.toByteArray());
				cntTotalPages = reader.getNumberOfPages();
				fos = new FileOutputStream(saveFilePathName);
				stamp = new PdfStamper(reader, fos);
				for (int ip=1;ip<=cntTotalPages;ip++){
					cb = stamp.getOverContent(ip);
					token.Add_PDFill_Watermark(reader, cb,ip,0,0);
				}
				stamp.close();
			}//if (registerFlag==0) {
			reader.close();
			// Setting reader to null keeps finally from closing it a second time; on error paths,
			// finally closes whichever reader is still open.
			reader=null;
			//---------
			return ("1");
		}//try
		catch (Exception ex) {
				return ("Error Message:"+ ex.getMessage());
		}
		finally {
			if (reader != null) reader.close();
			if (fos != null) {
				try { fos.close(); } catch (IOException e) { }
			}
		}
	}//public String Action(inputData)
}//public class Batch_Split {
