package documents.pdf;

import com.lowagie.text.Document;
import com.lowagie.text.pdf.PRAcroForm;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfImportedPage;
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
        Document outDoc = null;
        PdfCopy writer = null;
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
			    int n = reader.getNumberOfPages();
			    offset +=n;
			    PdfImportedPage page;
			    // The first usable input fixes the Document's page size from its first page,
			    // including rotation.
			    if (outDoc == null) {
			        outDoc = new Document(reader.getPageSizeWithRotation(1));
			        writer = new PdfCopy(outDoc, outw);
			        outDoc.open();
			    }
			    for (int j = 1; j <= n; j++) {
			        page = writer.getImportedPage(reader, j);
			        writer.addPage(page);
			    }
			    PRAcroForm form = reader.getAcroForm();
			    if (form != null) {
			        // Form fields are copied from each input that has an AcroForm.
			        writer.copyAcroForm(reader);
			    }
			}
			if (outDoc != null)
			    outDoc.close();
			}catch(Exception e){
		}
		// The stream is closed here as well, because when no input is usable no Document is ever
		// opened on it.
		outw.flush();
		outw.close();
    }


	
	

}
