/*
 * Stamps header and footer text, optionally with a page number, onto each page of an existing PDF
 * and saves the result under a new name. Action reads its settings from inputData in a fixed order
 * and opens the source with its password. For each page it finds the visible crop box in the
 * page's displayed orientation and shrinks it by the margins. It then draws the header on the top
 * baseline and the footer on the bottom one through the stamper's over-content layer. It returns
 * "1" on success or "Error Message:" plus the exception text.
 */
package zalnelix;

import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

/**
 *
 * 页眉页脚
 * 
 *
 */
public class Tool_HeadFoot {

 String inputData;
 String outputData;

 String m_FilePathName;
 String m_FilePassWord;
 String m_FontsDir;

 int m_head_flag;
 int m_head_flag_first;
 int m_head_flag_number;
 String m_head_before;
 String m_head_after;
 int m_head_align;
 int m_foot_flag;
 int m_foot_flag_first;
 int m_foot_flag_number;
 String m_foot_before;
 String m_foot_after;
 int m_foot_align;

 String m_fontName;
 String m_fontFileName;
 int m_fontencode = 0;
 int m_fontstyle = 0;
 float m_fontSize;
 int m_color_r;
 int m_color_g;
 int m_color_b;

 float m_margin_left;
 float m_margin_right;
 float m_margin_top;
 float m_margin_bottom;
 int m_offset_head = 0;
 int m_offset_foot = 0;
 
 String m_SavePathName;

 int registerFlag;

 public Tool_HeadFoot(String inputData) {
  this.inputData = inputData;
 }



 /**
  * The reads below must keep the sender's field order. They run before the try, so a missing or
  * non-numeric number field throws out of Action instead of producing an error string.
  */
 public String Action() {
  outputData = "";

  Tool_Token token = new Tool_Token();
  token.posNewline = 0;

  m_FilePathName = token.Process_Int_to_Unicode(token.Token_Newline(inputData));

  m_FilePassWord = token.Process_Int_to_Unicode(token.Token_Newline(inputData));
  
  m_FontsDir = token.Process_Int_to_Unicode(token.Token_Newline(inputData));
 
  m_head_flag = Integer.parseInt(token.Token_Newline(inputData));

  m_head_flag_first = Integer.parseInt(token.Token_Newline(inputData));

  m_head_flag_number = Integer.parseInt(token.Token_Newline(inputData));

  m_head_before = token.Process_Int_to_Unicode(token.Token_Newline(inputData));

  m_head_after = token.Process_Int_to_Unicode(token.Token_Newline(inputData));

  m_head_align = Integer.parseInt(token.Token_Newline(inputData));

  m_foot_flag = Integer.parseInt(token.Token_Newline(inputData));

  m_foot_flag_first = Integer.parseInt(token.Token_Newline(inputData));

  m_foot_flag_number = Integer.parseInt(token.Token_Newline(inputData));

  m_foot_before = token.Process_Int_to_Unicode(token.Token_Newline(inputData));

  m_foot_after  = token.Process_Int_to_Unicode(token.Token_Newline(inputData));

  m_foot_align = Integer.parseInt(token.Token_Newline(inputData));

  m_fontName = token.Process_Int_to_Unicode(token.Token_Newline(inputData));

  m_fontFileName = token.Process_Int_to_Unicode(token.Token_Newline(inputData));

  m_fontencode = Integer.parseInt(token.Token_Newline(inputData));

  m_fontstyle = Integer.parseInt(token.Token_Newline(inputData));

  m_fontSize = Float.valueOf(token.Token_Newline(inputData));

  m_color_r = Integer.parseInt(token.Token_Newline(inputData));

  m_color_g = Integer.parseInt(token.Token_Newline(inputData));

  m_color_b = Integer.parseInt(token.Token_Newline(inputData));

  m_margin_left = Float.valueOf(token.Token_Newline(inputData));

  m_margin_right = Float.valueOf(token.Token_Newline(inputData));

  m_margin_top = Float.valueOf(token.Token_Newline(inputData));

  m_margin_bottom = Float.valueOf(token.Token_Newline(inputData));


       outputData+="\n"+m_margin_left+"\n"+m_margin_right+"\n"+m_margin_top+"\n"+m_margin_bottom;

  m_SavePathName = token.Process_Int_to_Unicode(token.Token_Newline(inputData));

  m_offset_head = Integer.parseInt(token.Token_Newline(inputData));

  m_offset_foot = Integer.parseInt(token.Token_Newline(inputData));

  registerFlag = Integer.parseInt(token.Token_Newline(inputData));


   outputData = m_SavePathName+registerFlag;

try {
   PdfReader reader = null;
   PdfContentByte cb = null;
   PdfStamper stamp = null;
   ByteArrayOutputStream baos = null;

  
  reader = new PdfReader(m_FilePathName,m_FilePassWord.getBytes());
   FileOutputStream fos = null;
   try {
   Wang.SetProducer(reader, "PDFill: Free PDF Writer and Tools");

   reader.consolidateNamedDestinations();
   int cntPages = reader.getNumberOfPages();


   fos = new FileOutputStream(m_SavePathName);
   stamp = new PdfStamper(reader,fos);

    for(int ip=1;ip<=cntPages;ip++){
    cb = stamp.getOverContent(ip);

    // These are the width and height of the crop box as the page is displayed, swapped for quarter
    // turns. A rotation outside 0, 90, 180 and 270 leaves both at zero.
    float wPage=0f;
    float hPage=0f;
    if(reader.getPageRotation(ip)==0||reader.getPageRotation(ip)==180){
    wPage=reader.getCropBox(ip).getWidth();
    hPage=reader.getCropBox(ip).getHeight();
    }
    else if(reader.getPageRotation(ip)==90||reader.getPageRotation(ip)==270){
    hPage=reader.getCropBox(ip).getWidth();  // swap width/height for rotation 90(270)
    wPage=reader.getCropBox(ip).getHeight();   
    }

    // ax and ay place the crop box's lower-left corner in the upright coordinates of the displayed
    // page. Example: rotation 180 on a page 612 wide whose crop box ends at 600 gives ax = 12.
    float ax=0;
    float ay=0;
    if(reader.getPageRotation(ip)==0){                     //左下角原点
    ax=reader.getCropBox(ip).getLeft();
    ay=reader.getCropBox(ip).getBottom();
    }
    else if(reader.getPageRotation(ip)==90){
    ax=reader.getCropBox(ip).getBottom();
    ay=reader.getPageSize(ip).getWidth()-reader.getCropBox(ip).getRight();
    }
    else if(reader.getPageRotation(ip)==180){
    ax=reader.getPageSize(ip).getWidth()-reader.getCropBox(ip).getRight();
    ay=reader.getPageSize(ip).getHeight()-reader.getCropBox(ip).getTop();
    }
    else if(reader.getPageRotation(ip)==270){
    ax=reader.getPageSize(ip).getHeight()-reader.getCropBox(ip).getTop();
    ay=reader.getCropBox(ip).getLeft();
    }



// This is the text area inside the margins: ax1 to ax2 horizontally, with ay1 as the footer line
// and ay2 as the header line.
float ax1=m_margin_left+ax;
float ax2=wPage-m_margin_right+ax;
float ay1=m_margin_bottom+ay;
float ay2=hPage-m_margin_top+ay;

BaseFont bf;
// The font path is a plain concatenation, so m_FontsDir needs its trailing separator. Encoding 0
// uses Cp1252 without embedding; any other value embeds the font with Identity-H.
String filePathname = m_FontsDir +m_fontFileName;
    if (m_fontencode == 0) {
     bf = BaseFont.createFont(filePathname, "Cp1252", false);
    } else {
     bf = BaseFont.createFont(filePathname, BaseFont.IDENTITY_H, true);
    }


    float ascent = bf.getFontDescriptor(BaseFont.ASCENT, m_fontSize);
     float descent = bf.getFontDescriptor(BaseFont.DESCENT, m_fontSize);
     float leading = 0f;
     // The baselines move inward so glyphs stay inside the margins. Descent is usually negative,
     // so a descent of -2.2 lifts the footer baseline 2.2 above the bottom margin, while the
     // header baseline drops by the ascent.
     ay1=ay1-descent;
     ay2=ay2-ascent;

 Color color = new Color(m_color_r,m_color_g,m_color_b);
    Font font=null;
     // Style values 0 to 3 pass straight through as Font style codes; any other value leaves font
     // null.
     if (m_fontstyle == 0) {
     font = new Font(bf,m_fontSize,0,color);
    }else if (m_fontstyle == 1) {
    font = new Font(bf,m_fontSize,1,color);
    }else if(m_fontstyle == 2) {
     font = new Font(bf,m_fontSize,2,color);
    }else if(m_fontstyle == 3) {
     font = new Font(bf,m_fontSize,3,color);
    }



// The header is skipped on page 1 when m_head_flag_first is 0. With numbering on, the number
// printed is ip plus m_offset_head, so an offset of 4 prints 5 on the first page.
if(m_head_flag==1&&(ip!=1||m_head_flag_first!=0)){
String headerText="";
if(m_head_flag_number==0)headerText=m_head_before+m_head_after;
else headerText=m_head_before+(ip+m_offset_head)+m_head_after;
   Phrase phrase = new Phrase(headerText,font);

   // Alignment 0, 1 or 2 anchors the text at ax1, the midpoint or ax2; any other value draws no
   // header.
   if(m_head_align==0){
   ColumnText.showTextAligned(cb,Element.ALIGN_LEFT,phrase,ax1,ay2,0f);
   }
   else if(m_head_align==1){
   ColumnText.showTextAligned(cb,Element.ALIGN_CENTER,phrase,(ax1+ax2)/2,ay2,0f);
   }
   else if(m_head_align==2){

   ColumnText.showTextAligned(cb,Element.ALIGN_RIGHT,phrase,ax2,ay2,0f);
   }

}

   // The footer follows the same rules as the header, using the footer settings and baseline ay1.
   if(m_foot_flag==1&&(ip!=1||m_foot_flag_first!=0)){
    String footerText="";
    if(m_foot_flag_number==0)footerText=m_foot_before+m_foot_after;
    else footerText=m_foot_before+(ip+m_offset_foot)+m_foot_after;
   Phrase phrase = new Phrase(footerText,font);

   if(m_foot_align==0){
   ColumnText.showTextAligned(cb,Element.ALIGN_LEFT,phrase,ax1,ay1,0f);
   }
   else if(m_foot_align==1){
  ColumnText.showTextAligned(cb,Element.ALIGN_CENTER,phrase,(ax1+ax2)/2,ay1,0f);
   }
   else if(m_foot_align==2){
   ColumnText.showTextAligned(cb,Element.ALIGN_RIGHT,phrase,ax2,ay1,0f);
   }
   }

   }


    // Closing the stamper writes the stamped file through fos; the finally block then closes the
    // stream and the reader even if stamping failed.
    stamp.close();
   } finally {
    if (fos != null) fos.close();
    reader.close();
   }


  return "1";
  } catch (Exception e) {
   return "Error Message:"+e.getMessage();
  }


 }
}
