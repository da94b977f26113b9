package documents.pdf;

import com.lowagie.text.pdf.PdfCopyFields;
import com.lowagie.text.pdf.PdfReader;

import documents.interfaces.Join;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Join pdfs and keep pdf forms
 */
public class PDFJoin extends Join {

	/** The singleton instance for this implementation **/
	private static PDFJoin instance = new PDFJoin();

	/**
	 * Return an instance of the PDF implementation
	 * 
	 * @return an implementation of the PDF Join.
	 */
	public static Join getInstance() {
		return instance;
	}

    /**
     * Join the pdfs into one large pdf.
     * @param pdfFiles the pdf files to join
     * @param aJoinedFile is the final joined pdf
     * @throws Exception for any error
     */
	@SuppressWarnings("deprecation")
    public void join(File aJoinedFile, File[] pdfFiles) throws Exception {
        PdfCopyFields writer = null;
        int offset=0;

        // The output file is created before any input is read, so it exists even when no input can
        // be used.
        FileOutputStream outw = new FileOutputStream(aJoinedFile);
		try{
			for (int i = 0; i < pdfFiles.length; i++) {
			    // This overwrites the entry in the caller's array with the resolved file.
			    pdfFiles[i]=Join.findBasicFile(pdfFiles[i]);
			    if (pdfFiles[i] == null || !pdfFiles[i].exists())
			        continue;
			    PdfReader reader = new PdfReader(pdfFiles[i].toString());
			    offset +=reader.getNumberOfPages();
			    if (writer == null)
			        writer = new PdfCopyFields(outw);
			    // Each page keeps its own size and rotation; the form fields of every input join
			    // the one AcroForm field list.
			    writer.addDocument(reader);
			}
			if (writer != null)
			    writer.close();
			}catch(Exception e){
			    outw.close();
			    throw e;
		}
		// The stream is closed here as well, because when no input is usable no writer is ever
		// opened on it.
		outw.flush();
		outw.close();
    }


	
	

}
