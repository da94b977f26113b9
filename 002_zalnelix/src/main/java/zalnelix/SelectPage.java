/*
 * Copies chosen pages of a PDF into a new file and returns a text report about them. Action splits
 * the newline-separated request into source path, password, page list and output path, then opens
 * the source. It parses the page list into PageFlag and SelectPages, which the form reader and the
 * size loop both rely on, so ProcessPageSelection has to run after totalPages is set. Form data is
 * read before the fields are removed, page geometry is gathered, the pages are written out, and
 * the report block is put in front of the form data buffer that is returned.
 */
package zalnelix;

import com.lowagie.text.Document;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfCopyFields;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.HashMap;

public class SelectPage {
String inputData;  
String out;

String pdfFilePathName;
String pdfPassword;
String pdfPagesSelection;
String new_pdfFilePathName;

int m_output_cnt = 0;                                     // form field output count
StringBuffer m_form_data = new StringBuffer();            // form data read from file

int totalPages;
/**
 * One entry per source page: 1 where the page was named in the selection, 0 otherwise.
 */
int[] PageFlag;
String Title, Author, Subject, Keywords, CreationDate, Creator, Producer;
int pdfversion;
int cntSelectPages;

/**
 * Zero-based indices of the selected pages in ascending page order, cntSelectPages long.
 */
int[] SelectPages;
int sizeCount;
int[] Size_Width_K,Size_Height_K,Size_Index;

Tool_Token token = new Tool_Token();

public SelectPage() 
{
}

public SelectPage(String inputData) 
{
  this.inputData = inputData;
} 

public StringBuffer Action() {
  out="";
  ProcessPdfFilePathName(inputData);

  PdfReader reader = null;
  ByteArrayOutputStream baos = null;
  Document document = null;
  PdfWriter writer = null;
  PdfContentByte cb = null;
  PdfCopy      copier = null; 
  PdfImportedPage page = null; 
  PdfStamper stamp = null; 

  try {    
      // we create a reader for a certain document
      if (pdfPassword.length() < 1) 
          reader = new PdfReader(pdfFilePathName);
      else
          reader = new PdfReader(pdfFilePathName,pdfPassword.getBytes());     

      // Must be set before ProcessPageSelection, which sizes PageFlag from it.
      totalPages = reader.getNumberOfPages(); 
 
      // get info
      HashMap hm = reader.getInfo(); //document info
      // Missing info entries become empty strings so the report lines below never contain null.
      Title = (String)hm.get("Title");
      if (Title==null) Title="";

      Author = (String)hm.get("Author");
      if (Author==null) Author="";

      Subject = (String)hm.get("Subject");
      if (Subject==null) Subject="";

      Keywords = (String)hm.get("Keywords");
      if (Keywords==null) Keywords="";

      CreationDate = (String)hm.get("CreationDate");
      if (CreationDate==null) CreationDate="";

      Creator = (String)hm.get("Creator");
      if (Creator==null) Creator="";

      Producer = (String)hm.get("Producer");
      if (Producer==null) Producer="";

      // getPdfVersion yields the version digit as a character; appending it to an empty string
      // turns '4' into "4" for parsing.
      String str =  reader.getPdfVersion()+ "";
      pdfversion = Integer.parseInt(str);
      // out-of-range versions are reported as 4
      if (pdfversion<2) pdfversion=4;
      if (pdfversion>5) pdfversion=4;

      ProcessPageSelection(pdfPagesSelection);
      // Reads the form data using PageFlag, so the selection must already be parsed; it must also
      // come before the fields are removed two lines below.
      Tool_Read_Form rf = new Tool_Read_Form(reader,PageFlag,totalPages);
 
      m_output_cnt = rf.m_output_cnt;  
      m_form_data = rf.GetFormData_for_MFC();
      reader.removeFields();
    
      // read page sizes, rotation and crop boxes
      float[] WV = new float[cntSelectPages];
      float[] HV = new float[cntSelectPages];

      float[] WA = new float[cntSelectPages];
      float[] HA = new float[cntSelectPages];

      float[] Rotate_DEG = new float[cntSelectPages];      // page rotation value: 0,90,180,270
      float[] Crop_L = new float[cntSelectPages];
      float[] Crop_R = new float[cntSelectPages];
      float[] Crop_T = new float[cntSelectPages];
      float[] Crop_B = new float[cntSelectPages];
      int iSelect,rotation;
      for (int i = 0; i < cntSelectPages; i++) {    
          iSelect = SelectPages[i]; 
          // iText numbers pages from 1, so each zero-based index is shifted by one.
          rotation = reader.getPageRotation(iSelect+1);
 
          // WV and HV are the crop box as displayed: a 612 by 792 crop box rotated 90 degrees
          // gives WV 792 and HV 612; any other rotation value leaves both at 0.
          if( rotation==0 || rotation==180 ) {
              WV[i] = reader.getCropBox(iSelect+1).getWidth(); 
              HV[i] = reader.getCropBox(iSelect+1).getHeight();                
          } else
          if( rotation==90 || rotation==270 ) { 
              HV[i] = reader.getCropBox(iSelect+1).getWidth(); 
              WV[i] = reader.getCropBox(iSelect+1).getHeight();                
          }
          // WA and HA come from the page size with no rotation or cropping applied.
          WA[i] = reader.getPageSize(iSelect+1).getWidth();                
          HA[i] = reader.getPageSize(iSelect+1).getHeight();                
          
          Rotate_DEG[i]=rotation;
          Crop_L[i] = reader.getCropBox(iSelect+1).getLeft();                
          Crop_R[i] = reader.getCropBox(iSelect+1).getRight();                
          Crop_B[i] = reader.getCropBox(iSelect+1).getBottom();                
          Crop_T[i] = reader.getCropBox(iSelect+1).getTop();
      }

      //STEP2: save the selected pages 
      PdfCopyFields copy = new PdfCopyFields(new FileOutputStream(new_pdfFilePathName));
      // The raw selection string goes to iText's own range handling, so which pages land in the
      // output file is decided there, not by SelectPages.
      copy.addDocument(reader, pdfPagesSelection);              
      copy.close();

      //STEP3:Set the OUTTEXT of InfoMFC
      out =  ""+cntSelectPages+ ',';
      for (int i = 0; i < cntSelectPages; i++) {    
          // Each page adds ten values: index, visible width and height, page width and height,
          // rotation, then crop left, right, bottom and top; one unrotated 612 by 792 first page
          // gives "1,0,612.0,792.0,612.0,792.0,0.0,0.0,612.0,0.0,792.0" with the count in front.
          out=out + SelectPages[i] +","               // PageNumber(start from 0)      
                  + WV[i] +","
                  + HV[i] +","
                  + WA[i] +","
                  + HA[i] +","
                  + Rotate_DEG[i]+","
                  + Crop_L[i]+","
                  + Crop_R[i]+","
                  + Crop_B[i]+","
                  + Crop_T[i]; 
          // No comma follows the last page's values.
          if( i != cntSelectPages-1)
              out = out+",";       
      }                   
      // Each info text is passed through Process_Unicode_to_Int before being written after its
      // three-letter tag.
      out = out + "\nTIT:" + token.Process_Unicode_to_Int(Title);       
      out = out + "\nAUT:" + token.Process_Unicode_to_Int(Author);
      out = out + "\nSUB:" + token.Process_Unicode_to_Int(Subject);
      out = out + "\nKEY:" + token.Process_Unicode_to_Int(Keywords);
      out = out + "\nCDE:" + token.Process_Unicode_to_Int(CreationDate);
      out = out + "\nCTR:" + token.Process_Unicode_to_Int(Creator);
      out = out + "\nPRO:" + token.Process_Unicode_to_Int(Producer);
      out = out + "\n" + pdfversion ;  
      out = out + "\n" ;
      // The report goes in front of the form data, so the page block, info lines and version come
      // first in the result.
      m_form_data.insert(0, out);
      return m_form_data;   
  } catch (Exception e) {
      // Any failure, including a non-numeric page number, replaces the whole result with this
      // message.
      return new StringBuffer("Error Message:" + e.getMessage());    
  }  
}

/**
 * Parses comma-separated one-based page numbers; numbers outside 1..totalPages are ignored and
 * repeats collapse into one flag. For "3,1,3" with five pages, PageFlag becomes 1,0,1,0,0 and
 * SelectPages becomes {0,2}. An empty string selects nothing.
 */
public void ProcessPageSelection(String pdfPagesSelection) {
    PageFlag = new int[totalPages];
    for (int ii=0; ii < totalPages; ii++)
        PageFlag[ii]=0;   // no page selected yet

    int iBegin=0;
    int iEnd=0;
    int pageNo;   
    String subString;
    while(iEnd < pdfPagesSelection.length() ){
       // A field ends at a comma or at the final character; in the second case the final character
       // belongs to the field.
       if( pdfPagesSelection.charAt(iEnd) == ',' || iEnd == pdfPagesSelection.length()-1) {
           if (iEnd < pdfPagesSelection.length()-1) {
               subString = pdfPagesSelection.substring(iBegin,iEnd);
               iBegin = iEnd+1;
           } else
               subString = pdfPagesSelection.substring(iBegin,iEnd+1);
           // Non-numeric text throws NumberFormatException, which reaches the catch in Action.
           pageNo=Integer. valueOf(subString).intValue();
           if (pageNo>0 && pageNo<=totalPages)
              PageFlag[pageNo-1]=1;
       }
       iEnd++;
    } 

    // Two passes: count the flags to size SelectPages, then fill it in ascending order.
    cntSelectPages = 0;
    for (int i=0; i < totalPages; i++)
       if( PageFlag[i]>0 )
         cntSelectPages++;
    SelectPages = new int[cntSelectPages];
    int j = 0;
    for (int i=0; i < totalPages; i++)
      if( PageFlag[i]>0 )
        SelectPages[j++] = i;

}

/**
 * Splits the request at its first three newlines into source path, password, page selection, and
 * everything after the third newline as the output path; the paths and password are decoded with
 * Process_Int_to_Unicode. For "a\n\n1,3\nb" the password is empty, the selection is "1,3" and the
 * output path is "b".
 */
public void ProcessPdfFilePathName(String inputData) {
  int len=inputData.length();
  int ip=0;
  int cnt=0;
  Tool_Token token = new Tool_Token();
  for (int i=0, ii; i < len; i++) {  
      ii=inputData.charAt(i);
      if (ii=='\n') {
           if (cnt==0) {       
               pdfFilePathName = inputData.substring(ip,i);
               pdfFilePathName = token.Process_Int_to_Unicode(pdfFilePathName); 

               ip=i+1;
           } else
           if (cnt==1) {
               pdfPassword = inputData.substring(ip,i);
               pdfPassword = token.Process_Int_to_Unicode(pdfPassword); 

               ip=i+1;
           } else
             if (cnt==2) {
                 // The selection is left undecoded, unlike the other three fields.
                 pdfPagesSelection = inputData.substring(ip,i);

                 // Newlines after the third are not split on, so they stay inside the output path.
                 new_pdfFilePathName = inputData.substring(i+1,len);

                 new_pdfFilePathName = token.Process_Int_to_Unicode(new_pdfFilePathName);               
             }
           cnt++;                                                                                        
    
      }
  }
}

}
