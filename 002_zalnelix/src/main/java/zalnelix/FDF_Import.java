/*
 * Reads every field of an FDF file and returns them as one comma-separated string; the only input
 * is the FDF path. The reply starts with "1," and then appends name and value pairs, each passed
 * through Process_Unicode_to_Int; two fields give "1,n1,v1,n2,v2,". Fields with empty names are
 * skipped, and errors return "Error Message:" followed by the exception text.
 */
package zalnelix;

import com.lowagie.text.pdf.FdfReader;

import java.util.HashMap;
import java.util.Iterator;

public class FDF_Import {
	String inputData;
	//======
	String saveFilePathName;
	String formNameValues ;
	//------
	String outputData;
	
	Tool_Token token = new Tool_Token();
	public FDF_Import(String inputData) {
		this.inputData = inputData;
	}	
	public String Action(){
		outputData ="1,";
		Tool_Token token = new Tool_Token();
		token.posNewline =0;
		saveFilePathName=(token.Process_Int_to_Unicode(token.Token_Newline(inputData)));
		try {
		      FdfReader fr = new FdfReader(saveFilePathName);
		      HashMap fd = fr.getFields();
		      Iterator it = fd.keySet().iterator();
		      while (it.hasNext()){
			  String name = (String) it.next();
			  if (name.length()>0) {
			  String value =fr.getFieldValue(name);
			  name=token.Process_Unicode_to_Int(name);
			  value=token.Process_Unicode_to_Int(value);
			  outputData=outputData+name+",";
			  outputData=outputData+value+",";
			  }//if (name.length()>0) {
		      }//while (it.hasNext()){
		      //-------
		return outputData;
		}//try
		catch (Exception ex) {
				return ("Error Message:"+ ex.getMessage());
		}
	}//public String Action(inputData)
}//public class FDF_Import {
