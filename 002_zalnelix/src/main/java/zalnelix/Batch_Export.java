/*
 * Reads the form fields of a PDF and writes them to a file. The format comes from the save path's
 * last three characters: FDF goes through the PDF library, and TXT, CSV and XLS get a two-column
 * name/value table. Action pulls three newline-separated inputs through one Tool_Token cursor, in
 * this order: register flag, source path, save path. It builds a header, appends one row per field
 * to csAll, and writes the whole text at once. It returns "1" on success, or "Error Message:"
 * followed by the exception text.
 */
package zalnelix;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.FdfWriter;
import com.lowagie.text.pdf.PdfReader;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Iterator;

public class Batch_Export {
	String inputData;
	//------
	String FilePathName;
	String saveFilePathName;
	int    registerFlag;
	String type;
	//------
	String outputData;
	//------------------------
	String name;
	String value;
	//---format: Field Names,Field Values\r\n
	String csAll        = "";
	Tool_Token token    = new Tool_Token();
	//==========
	public Batch_Export(String inputData) {
		 this.inputData = inputData;
	}
	//=================
	public String Action(){
		outputData ="";
		Tool_Token token    = new Tool_Token();
		//--------
		token.posNewline =0;
		// Each Token_Newline call moves posNewline forward, so these three reads must stay in this
		// order.
		registerFlag=(Integer.parseInt(token.Token_Newline(inputData)));//0-->only the first 10 fields are exported
		FilePathName=(token.Process_Int_to_Unicode(token.Token_Newline(inputData)));
		saveFilePathName=(token.Process_Int_to_Unicode(token.Token_Newline(inputData)));
		// For example, "out.csv" gives "csv"; the comparisons below ignore case.
		type=saveFilePathName.substring(saveFilePathName.length()-3);
		//=========
		if (type.compareToIgnoreCase("TXT")==0) {
			csAll=csAll+"Field Names"+"\t"+"Field Values"+"\r\n";
		}
		else if (type.compareToIgnoreCase("CSV")==0) {
			csAll=csAll+"Field Names"+","+"Field Values"+"\r\n";
		}
		else if (type.compareToIgnoreCase("XLS")==0) {
			csAll=csAll+"Field Names"+"\t"+"Field Values"+"\r\n";
		}
		//========
		try {
			final PdfReader reader = new PdfReader(FilePathName);
			final AcroFields form = reader.getAcroFields();		
			//---------
			if (type.compareToIgnoreCase("FDF")==0) {
				final FdfWriter fdf = new FdfWriter();
				// For "C:\data\f.pdf" this gives "f.pdf". With no backslash, lastIndexOf returns
				// -1 and substring(0) keeps the whole path.
				int iFind=FilePathName.lastIndexOf('\\');
				fdf.setFile(FilePathName.substring(iFind + 1));
				form.exportAsFdf(fdf);
				fdf.writeTo(new FileOutputStream(saveFilePathName));
				return "1";
			}
			int cnt=0;
			HashMap fd = form.getFields();
			Iterator it = fd.keySet().iterator();
			// With registerFlag 0 the loop stops once cnt reaches 10. Empty names skip before
			// cnt++, so that means up to ten non-empty fields.
			while (it.hasNext()&& (registerFlag!=0 || cnt<=9)){
				name = (String) it.next();
				if (name.length()<1) continue;
				value = form.getField(name);
					
				if (type.compareToIgnoreCase("TXT")==0) {
					csAll=csAll+name+"\t"+value+"\r\n";
				}
				else if (type.compareToIgnoreCase("CSV")==0) {
					csAll=csAll+csvField(name)+","+csvField(value)+"\r\n";
				}
				else if (type.compareToIgnoreCase("XLS")==0) {
					csAll=csAll+name+"\t"+value+"\r\n";
				}
				cnt++;
			}//while (it.hasNext()){
				BufferedWriter out = new BufferedWriter(new FileWriter(saveFilePathName));
				out.write(csAll);
				out.close();
				return "1";
		}//try
		catch (Exception e){
			return ("Error Message:"+ e.getMessage());
		}
	}//Public outputData Action(inputData)
	//=================
	private static String csvField(String s) {
		// Only values with a comma, quote, CR or LF are wrapped, and inner quotes are doubled: a"b
		// becomes "a""b". A null passes through unchanged.
		if (s == null) return s;
		if (s.indexOf(',') < 0 && s.indexOf('"') < 0 && s.indexOf('\r') < 0 && s.indexOf('\n') < 0) return s;
		return "\"" + s.replace("\"", "\"\"") + "\"";
	}
}
