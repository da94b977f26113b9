/*
 * Performs one AcroForm operation on a PDF, chosen by m_sel_flag: 0 removes all fields, 1 flattens
 * them, 2 lists them, and 3 sets the field called name to value. Action reads the flag, paths,
 * password, field name and value from inputData in that order through one Tool_Token cursor. Modes
 * 0, 1 and 3, and any other flag value, write a new PDF through PdfStamper and return "1". Any
 * other flag produces an unchanged copy. Mode 2 writes nothing and returns "11" followed by the
 * field list.
 */
package zalnelix;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;

public class Tool_PDF_Form
{
	String inputData;
	String FilePathName;
	String FilePassWord;
	String saveFilePathName;
	String name;
	String value;
 
 	int registerFlag;

	String outputData;

	int m_sel_flag; 
 
	Tool_Token token = new Tool_Token();
	public Tool_PDF_Form(String inputData)
	{
		this.inputData = inputData;
	}
	
	public String Action()
	{
		this.outputData = "";
		Tool_Token token = new Tool_Token();
		token.posNewline = 0;
		
		this.m_sel_flag=Integer.parseInt(token.Token_Newline(this.inputData));
		this.FilePathName = token.Process_Int_to_Unicode(token.Token_Newline(this.inputData));
		this.FilePassWord = token.Process_Int_to_Unicode(token.Token_Newline(this.inputData));
		this.saveFilePathName = token.Process_Int_to_Unicode(token.Token_Newline(this.inputData));
		this.name = token.Process_Int_to_Unicode(token.Token_Newline(this.inputData));
		this.value = token.Process_Int_to_Unicode(token.Token_Newline(this.inputData));
		
		this.registerFlag = Integer.parseInt(token.Token_Newline(this.inputData));

		try
		{
			int iter = 0;
			ByteArrayOutputStream baos = null;
			PdfReader reader = null;
			PdfStamper stamp = null;

			// An empty password opens the file without one.
			if(FilePassWord.length() < 1)
				reader = new PdfReader(FilePathName);
			else
				reader = new PdfReader(FilePathName, FilePassWord.getBytes());

			Wang.SetProducer(reader, "PDFill: Free PDF Writer and Tools");
			reader. consolidateNamedDestinations();
			if(m_sel_flag==0)
				reader.removeFields();
			if(m_sel_flag==2)
			{
				String cs="";
				AcroFields form = reader.getAcroFields();
				HashMap fd = form.getFields();
				// Fields with an empty name are skipped, and each of the rest adds three lines to
				// cs.
				for(Iterator it = fd.keySet().iterator();it.hasNext();)
				{
					String name = (String)it.next();
					if(name.length() < 1)
						continue;

					String value = form.getField(name);
					AcroFields.Item field = (AcroFields.Item)fd.get(name);
					// The type comes from the /FT entry of the first merged dictionary. PdfName's
					// text starts with a slash, so "/Tx" becomes "TX" after substring(1) and
					// upper-casing.
					String type = ((PdfName)PdfReader.getPdfObject(field.getMerged(0).get(PdfName.FT))).toString();
					type = type.substring(1).toUpperCase();
					// Example: a text field "age" holding "42" adds "age\n42\nTX\n".
					cs = cs + name + "\n" + value + "\n" + type + "\n";
				}
				// Returning here skips opening the output file, so no file is written in list
				// mode.
				return "11\n" + cs;
			}
			// The output stream is closed in the finally block even when stamping throws, and the
			// exception still reaches the outer catch.
			FileOutputStream fos = new FileOutputStream(saveFilePathName);
			try
			{
			stamp = new PdfStamper(reader, fos);

			if(m_sel_flag==1)
				stamp.setFormFlattening(true);
			if(m_sel_flag==3)
			{
				AcroFields form = stamp.getAcroFields();
				// The value is set through the stamper's AcroFields so the change is written when
				// stamp.close() runs.
				form.setField(name, value);
			}
			
			stamp.close();
			} finally
			{
				fos.close();
			}
		    return "1";
		} catch (Exception e)
		{
			return "Error Message:" + e.getMessage();
		}
	}
}
