/*
 * Joins several PDFs, each optionally password protected, into one file and merges their
 * bookmarks. Files are added in request order; each file's bookmarks are shifted by the pages
 * already added and appended to one outline list that is set at the end.
 */
package zalnelix;

import com.lowagie.text.pdf.PdfCopyFields;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.SimpleBookmark;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class Tool_Concat {
String inputData;  
String outputData;

int countFiles;
String[] FilePathNames;
String[] FilePathWords;
String saveFilePathName;
int registerFlag;

public Tool_Concat(String inputData) 
{
  this.inputData = inputData;
} 

public String Action() {
  outputData="";
  Tool_Token token = new Tool_Token();
  token.posNewline=0;     
  // The request is the file count, then a path line and a password line per file, then the save
  // path and a flag.
  countFiles = Integer.parseInt(token.Token_Newline(inputData));
  FilePathNames = new String[countFiles];
  FilePathWords = new String[countFiles];
  for (int i = 0; i < countFiles; i++) {  
      FilePathNames[i] = token.Process_Int_to_Unicode(token.Token_Newline(inputData)); 
      FilePathWords[i] = token.Process_Int_to_Unicode(token.Token_Newline(inputData));  
  }
  saveFilePathName = token.Process_Int_to_Unicode(token.Token_Newline(inputData));        
  registerFlag = Integer.parseInt(token.Token_Newline(inputData));      

  PdfReader reader = null;
  FileOutputStream fos = null;
  try {
      fos = new FileOutputStream(saveFilePathName);
      PdfCopyFields copy = new PdfCopyFields(fos);
 
      int pageOffset = 0;
      ArrayList master = new ArrayList();
      for (int iter = 0; iter < countFiles; iter++) {         
           // An empty password opens the file without one.
           if (FilePathWords[iter].length() < 1) 
               reader = new PdfReader(FilePathNames[iter]);
           else
               reader = new PdfReader(FilePathNames[iter],FilePathWords[iter].getBytes());           

           int cntPage = reader.getNumberOfPages();
           List bookmarks = SimpleBookmark.getBookmark(reader);
           if (bookmarks != null) {
               // pageOffset is the total page count of earlier files: after files of 3 and 5
               // pages, the third file's bookmarks move up by 8.
               if (pageOffset != 0)
                   SimpleBookmark.shiftPageNumbers(bookmarks, pageOffset, null);

               master.addAll(bookmarks);
           }

           pageOffset += cntPage;

           copy.addDocument(reader);

           reader.close();
           // Cleared so the catch block only closes a reader that is still open.
           reader = null;

      }
      // Outlines are set only when at least one file had bookmarks.
      if (master.size() > 0)
          copy.setOutlines(master);
      copy.close();

      return "1";      
  } catch (Exception e) {
      if (reader != null) reader.close();
      if (fos != null) { try { fos.close(); } catch (Exception ce) { } }
      return "Error Message:" + e.getMessage();    
  }  
  
}

}
