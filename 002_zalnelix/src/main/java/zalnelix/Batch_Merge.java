/*
 * Concatenates several PDFs into one, keeping form fields and merging their bookmarks, with a
 * watermark pass when the register flag is 0. The newline-separated inputs are the flag, a file
 * count, then that many paths; the last path is the output. With flag 1 the copy streams straight
 * to the output file. With flag 0 it goes to an in-memory buffer, which is then reread and stamped
 * page by page into the output.
 */
package zalnelix;

import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfCopyFields;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.SimpleBookmark;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class Batch_Merge {
	String inputData;
	int    registerFlag = 0;
	int    countFiles   = 0;
	String[] FilePathNames;
	//-----
	String outputData;
	
	Tool_Token token = new Tool_Token();
	public Batch_Merge(String inputData) {
		this.inputData = inputData;
	}	
	public String Action(){
		outputData ="";
		Tool_Token token = new Tool_Token();
		token.posNewline =0;
		registerFlag=(Integer.parseInt(token.Token_Newline(inputData)));//0-->with watermark
		countFiles= (Integer.parseInt(token.Token_Newline(inputData)));
		FilePathNames = new String[countFiles];
		for (int i=0; i<countFiles; ++i) {
			FilePathNames[i]=(token.Process_Int_to_Unicode(token.Token_Newline(inputData)));// the last is the output file name
		}//for (int i=0;i<countFiles;i++) {
		FileOutputStream fos = null;
		try {
			ByteArrayOutputStream baos_tmp = new ByteArrayOutputStream();
			int iter=0;
			int cntTotalPages=0;
			PdfReader reader = null;
			PdfCopyFields copy = null;
			if (registerFlag==1){
				copy = new PdfCopyFields(fos = new FileOutputStream(FilePathNames[countFiles-1]));
			}
			else {
				copy = new PdfCopyFields(baos_tmp);
			}
			//-------
			int pageOffset = 0;
			ArrayList master = new ArrayList();
			//----------------
			for (iter=0;iter<countFiles-1;iter++){
				reader = new PdfReader(FilePathNames[iter]);
				// we retrieve the total number of pages           
				cntTotalPages = reader.getNumberOfPages();
				// we retrieve the outlines         
				List bookmarks = SimpleBookmark.getBookmark(reader);         
				if (bookmarks != null) {                
					if (pageOffset != 0) {                	
						// Each file's bookmarks point at its own pages, so they are shifted by the
						// pages of the files before it. If the first file has 3 pages, a bookmark
						// to page 1 of the second file becomes page 4. The first file needs no
						// shift.
						SimpleBookmark.shiftPageNumbers(bookmarks, pageOffset, null);                
					}                
					master.addAll(bookmarks);            
				}           
				pageOffset += cntTotalPages;   
				copy.addDocument(reader);//(File source PDF)
			}//for (iter=0;iter<countFiles-1;iter++){
			//--------
			if (master.size() > 0) {            
			   // Outlines are set once, after all documents were added and before close writes
			   // them out.
			   copy.setOutlines(master);        
			}
			copy.close();
			if (registerFlag==0) {
				// The merged PDF is reopened from the buffer. copy must already be closed so that
				// the buffer holds the complete document.
				reader = new PdfReader(baos_tmp.toByteArray());
				cntTotalPages = reader.getNumberOfPages();
				final PdfStamper stamp = new PdfStamper(reader, fos = new FileOutputStream(FilePathNames[countFiles-1]));
				for (int ip=1;ip<=cntTotalPages;ip++){
					PdfContentByte cb = stamp.getOverContent(ip);
					token.Add_PDFill_Watermark(reader, cb,ip,0,0);
				}
				stamp.close();
			}
			//--------
			return ("1");
		}//try
		catch (Exception ex) {
				return ("Error Message:"+ ex.getMessage());
		}
		finally {
			// fos may hold either output stream; it is closed here on both the success and error
			// paths.
			if (fos != null) {
				try { fos.close(); } catch (Exception e) {}
			}
		}
	}//public String Action(inputData)
}//public class Batch_Merge {
