/*
 * Inserts blank pages of given sizes into a PDF, optionally fills each with a solid color, and
 * saves the result. Action reads the request fields in a fixed order and opens the source. It
 * inserts every page through a PdfStamper while shifting the saved bookmarks to match, then paints
 * backgrounds on the inserted pages. Last it writes the bookmarks and the updated info, returning
 * "1" or an error message.
 */
package zalnelix;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.SimpleBookmark;

import java.awt.Color;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class Tool_AddBlank {
String inputData;  
String outputData;

String FilePathName;
String FilePassWord;
int cntBlankPages;
/**
 * Parallel arrays indexed by request line: insert position, color components, width and height.
 */
int[] pBlankPage=null;

int[] pR=null;
int[] pG=null;
int[] pB=null;
float[] pW=null;
float[] pH=null;

String saveFilePathName;
int keepBookmark, registerFlag;

public Tool_AddBlank(String inputData) 
{
  this.inputData = inputData;
} 

public String Action() {
  outputData="";
  Tool_Token token = new Tool_Token();
  token.posNewline=0;     
  FilePathName = token.Process_Int_to_Unicode(token.Token_Newline(inputData)); 
  FilePassWord = token.Process_Int_to_Unicode(token.Token_Newline(inputData));  
  // The count gives how many page lines follow before the save path.
  cntBlankPages = Integer.parseInt(token.Token_Newline(inputData));

  pBlankPage=new int[cntBlankPages];
  pR=new int[cntBlankPages];
  pG=new int[cntBlankPages];
  pB=new int[cntBlankPages];
  pW=new float[cntBlankPages];
  pH=new float[cntBlankPages];

  for (int i = 0; i < cntBlankPages; i++) {      
       String csBlankPage = token.Token_Newline(inputData);
       // Each page line is split on commas from its start, in the order position, red, green,
       // blue, width, height.
       token.posComma=0;     
       pBlankPage[i] = Integer.parseInt(token.Token_Comma(csBlankPage));
       pR[i]= Integer.parseInt(token.Token_Comma(csBlankPage));   
       pG[i]= Integer.parseInt(token.Token_Comma(csBlankPage));   
       pB[i]= Integer.parseInt(token.Token_Comma(csBlankPage));   
       pW[i]=Float.parseFloat(token.Token_Comma(csBlankPage));   
       pH[i]=Float.parseFloat(token.Token_Comma(csBlankPage));         
  }

  saveFilePathName = token.Process_Int_to_Unicode(token.Token_Newline(inputData));
  keepBookmark = Integer.parseInt(token.Token_Newline(inputData));        
  registerFlag = Integer.parseInt(token.Token_Newline(inputData));      

  PdfReader reader = null;
  FileOutputStream fos = null;
  try {
      PdfContentByte cb = null;
      PdfStamper stamp = null; 

      //STEP1:Create Reader
      if (FilePassWord.length() < 1) 
          reader = new PdfReader(FilePathName);
      else
          reader = new PdfReader(FilePathName,FilePassWord.getBytes());             
      reader.consolidateNamedDestinations();
      int cntPage = reader.getNumberOfPages();
      HashMap hm = reader.getInfo();
      hm.put("Producer", "PDFill: Free PDF Writer and Tools");
      List bookmarks = null; 
      if ( keepBookmark==1 ) 
          bookmarks =SimpleBookmark.getBookmark(reader);

      //STEP2:Create Stamper     
      fos = new FileOutputStream(saveFilePathName);
      stamp = new PdfStamper(reader, fos);

      //Add blank pages  
      for (int i=0; i<cntBlankPages; i++) {          
           if( bookmarks!=null ){
               int sizeBookmark = bookmarks.size();  
               // Bookmarks pointing at pages from the insert position through the current last
               // page move up by one, where cntPage+i counts the i pages already added; with 10
               // pages and an insert at 3, targets 3 to 10 become 4 to 11.
               if (sizeBookmark > 0) 
                   SimpleBookmark.shiftPageNumbers(bookmarks,1,new int[] {pBlankPage[i], cntPage+i});               
           }      

           // Positions are applied in list order, so each later position refers to the numbering
           // after earlier inserts.
           stamp.insertPage(pBlankPage[i],new com.lowagie.text.Rectangle(pW[i],pH[i]));
      }

      //fill the page background with a line wider than the page
      for (int i=0; i<cntBlankPages; i++) { 
         // A negative red value leaves the page unpainted; otherwise components outside 0..255
         // make the Color constructor throw, ending in an error message.
         if (pR[i]>=0) {       
           cb=stamp.getUnderContent(pBlankPage[i]);
          
           Color colorPage = new Color(pR[i],pG[i],pB[i]);
           cb.setColorStroke(colorPage);
           // A stroke 10 points thicker than the page, centered on its middle and running 10
           // points past each side, covers the whole page in one color.
           cb.setLineWidth(pH[i]+10);
           cb.moveTo(-10,pH[i]/2);
           cb.lineTo(pW[i]+10,pH[i]/2);
           cb.stroke();
         }
      }

      if( bookmarks!=null ){
          int sizeBookmark = bookmarks.size();  
          if (sizeBookmark > 0) 
              stamp.setOutlines(bookmarks);            
      }   

      // Writes the info map with the Producer entry set above.
      stamp.setMoreInfo(hm);
      stamp.close(); 

      return "1";      
  } catch (Exception e) {
      // On failure the output stream and reader are closed here before the message is returned.
      if (fos != null) {
          try { fos.close(); } catch (IOException ioe) { }
      }
      if (reader != null)
          reader.close();
      return "Error Message:" + e.getMessage();    
  }  
  
}

}
