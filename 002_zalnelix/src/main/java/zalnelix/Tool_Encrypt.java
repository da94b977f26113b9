/*
 * Encrypts a PDF with user and owner passwords and a chosen permission set, or writes it back
 * without encryption. Action reads nine request fields in a fixed order and opens the source with
 * its password. It builds the permission mask from the option string, then m_encrypt_flag picks
 * encryption or a plain rewrite.
 */
package zalnelix;

import com.lowagie.text.Document;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfEncryptor;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

public class Tool_Encrypt {
String inputData;  
String outputData;

String FilePathName;
String FilePassWord;
String userPWD;
String ownerPWD;
/**
 * Each character enables the permission at the same position in permit: '0' leaves it off and any
 * other character turns it on.
 */
String optionStr;
int m_encrypt_128;
int  m_encrypt_flag;
String saveFilePathName;
int registerFlag;

// constants     
private static final int INPUT_FILE = 0;
private static final int OUTPUT_FILE = 1;
private static final int USER_PASSWORD = 2;
private static final int OWNER_PASSWORD = 3;
private static final int PERMISSIONS = 4;
private static final int STRENGTH = 5;
    // array with permissions  
private static final int permit[] = {PdfWriter.ALLOW_PRINTING, PdfWriter.ALLOW_MODIFY_CONTENTS, PdfWriter.ALLOW_COPY,
        PdfWriter.ALLOW_MODIFY_ANNOTATIONS, PdfWriter.ALLOW_FILL_IN, PdfWriter.ALLOW_SCREENREADERS,
        PdfWriter.ALLOW_ASSEMBLY, PdfWriter.ALLOW_DEGRADED_PRINTING};
      

public Tool_Encrypt(String inputData) 
{
  this.inputData = inputData;
} 

public String Action() {
  outputData="";
  Tool_Token token = new Tool_Token();
  token.posNewline=0;     
  FilePathName = token.Process_Int_to_Unicode(token.Token_Newline(inputData)); 
  // Passed as bytes even when empty, so the source is always opened through the password
  // constructor.
  FilePassWord = token.Process_Int_to_Unicode(token.Token_Newline(inputData));
  userPWD = token.Process_Int_to_Unicode(token.Token_Newline(inputData)); 
  ownerPWD= token.Process_Int_to_Unicode(token.Token_Newline(inputData)); 
  optionStr = token.Token_Newline(inputData);
  m_encrypt_128 = Integer.parseInt(token.Token_Newline(inputData)); 
  m_encrypt_flag = Integer.parseInt(token.Token_Newline(inputData)); 	  
  saveFilePathName = token.Process_Int_to_Unicode(token.Token_Newline(inputData));
  registerFlag = Integer.parseInt(token.Token_Newline(inputData));        
 		
  try {    
      int iter=0;
      ByteArrayOutputStream baos = null;
      Document document = null;
      PdfReader reader = null;
      PdfWriter writer = null;
      PdfContentByte cb = null;
      PdfCopy      copier = null; 
      PdfImportedPage page = null; 
      PdfStamper stamp = null;
      
      //STEP1:Create Reader
      reader = new PdfReader(FilePathName,FilePassWord.getBytes());		
      reader.consolidateNamedDestinations();
	
      Wang.SetProducer(reader, "PDFill: Free PDF Writer and Tools");
	int permissions=0;
      for (int k = 0; k < optionStr.length(); k++) {
         // For "10100000" the mask is ALLOW_PRINTING | ALLOW_COPY; more than eight characters
         // index past permit and end in an error message.
         permissions |= (optionStr.charAt(k) == '0'? 0 : permit[k]); 	
      }
	
      //STEP2:Save it	
	boolean bl128=false;
	// 1 selects 128-bit strength; any other value passes false, which iText treats as 40-bit.
	if( m_encrypt_128 == 1 )
         bl128 = true;
      // Only a value of 1 encrypts; the passwords are turned into bytes with the platform default
      // charset.
      if( m_encrypt_flag == 1 )
         PdfEncryptor.encrypt(reader, new FileOutputStream(saveFilePathName), userPWD.getBytes(), ownerPWD.getBytes(), permissions, bl128);
      else {
	  //STEP: Unencrypt the pdf file
	  PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(saveFilePathName));
       // No encryption is set on the stamper, so the file is written with none.
       stamper.close();
      }

      return "1";      
  } catch (Exception e) {
      return "Error Message:" + e.getMessage();    
  }  
  
}

}
