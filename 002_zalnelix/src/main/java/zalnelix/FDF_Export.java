/*
 * Writes an FDF file from an inline list of name/value pairs. The newline-separated inputs are the
 * save path, the PDF file name recorded in the FDF, and the comma-separated pair list. Each pass
 * over the list takes a name and a value and sets them as a string field. It returns "1" or "Error
 * Message:" followed by the exception text.
 */
package zalnelix;

import com.lowagie.text.pdf.FdfWriter;

import java.io.FileOutputStream;

public class FDF_Export {
	String inputData;
	//======
	String saveFilePathName;
	String pdfFileName;
	String formNameValues ;
	//------
	String outputData;
	
	Tool_Token token = new Tool_Token();
	public FDF_Export(String inputData) {
		this.inputData = inputData;
	}	
	public String Action(){
		outputData ="";
		Tool_Token token = new Tool_Token();
		token.posNewline =0;
		saveFilePathName=(token.Process_Int_to_Unicode(token.Token_Newline(inputData)));
		pdfFileName=(token.Process_Int_to_Unicode(token.Token_Newline(inputData)));
		formNameValues=token.Token_Newline(inputData);
		//form names and values, comma separated: name,value,name,value,
		//---
		try {
			final FdfWriter fdf = new FdfWriter();
			fdf.setFile(pdfFileName);
			//======
			token.posComma=0;
			// An empty pair list writes an FDF with no fields.
			while (token.posComma<formNameValues.length())
			{
				String name =	token.Process_Int_to_Unicode(token.Token_Comma(formNameValues));
				String value=	token.Process_Int_to_Unicode(token.Token_Comma(formNameValues));
				fdf.setFieldAsString(name, value);
			}
			//====
			fdf.writeTo(new FileOutputStream(saveFilePathName));
			//========
			return ("1");
		}//try
		catch (Exception ex) {
				return ("Error Message:"+ ex.getMessage());
		}
	}//public String Action(inputData)
}//public class FDF_Export {
