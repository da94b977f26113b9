/*
 * Lays out the pages of an existing PDF several to a sheet, as a grid of m_rows by m_columns
 * scaled cells on new pages of a chosen size, and writes the result to a new file. Action first
 * reads its settings from inputData in a fixed order. It then precomputes the cell edges in X1/X2
 * and Y1/Y2, and walks the source pages row by row, placing each imported page in the next cell
 * with an optional border and ruled note lines. It returns "1" on success or "Error Message:" plus
 * the exception text.
 */
package zalnelix;

import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;

import java.io.FileOutputStream;

/**
 *
 * 
 * 讲义打印
 * 
 */
public class Tool_Handout {

 String inputData;
 String FilePathName;
 String FilePassWord;

 float m_page_width;
 float m_page_height;
 float m_edge_left;
 float m_edge_right; 
 float m_edge_top;
 float m_edge_bottom;
 float m_margin_vert;
 float m_margin_horiz;
 int m_rows;
 int m_columns;
 int m_border;
 int m_noteline;
 int m_color_r;
 int m_color_g; 
 int m_color_b; 
 String saveFilePathName;
 int registerFlag;

 public Tool_Handout(String inputData) {
  this.inputData = inputData;
 }

 String outputData;



 /**
  * The reads below must keep the sender's field order. Lengths and margins arrive as integers in
  * thousandths, so "595276" becomes 595.276 points.
  */
 public String Action() {
  outputData = "";

  Tool_Token token = new Tool_Token();
  token.posNewline = 0;

  FilePathName = token.Process_Int_to_Unicode(token.Token_Newline(inputData));

  FilePassWord = token.Process_Int_to_Unicode(token.Token_Newline(inputData));

  m_page_width = Integer.parseInt(token.Token_Newline(inputData)) /1000f;

  m_page_height = Integer.parseInt(token.Token_Newline(inputData)) /1000f;

  m_edge_left=Integer.parseInt(token.Token_Newline(inputData)) /1000f;

  m_edge_right = Integer.parseInt(token.Token_Newline(inputData)) /1000f; 

  m_edge_top = Integer.parseInt(token.Token_Newline(inputData)) /1000f;

  m_edge_bottom = Integer.parseInt(token.Token_Newline(inputData)) /1000f;

  m_margin_vert = Integer.parseInt(token.Token_Newline(inputData)) /1000f;

  m_margin_horiz = Integer.parseInt(token.Token_Newline(inputData)) /1000f;
  
  m_rows = Integer.parseInt(token.Token_Newline(inputData));

  m_columns = Integer.parseInt(token.Token_Newline(inputData));

  m_border = Integer.parseInt(token.Token_Newline(inputData));
  
  m_noteline = Integer.parseInt(token.Token_Newline(inputData));  
  
  m_color_r = Integer.parseInt(token.Token_Newline(inputData));

  m_color_g = Integer.parseInt(token.Token_Newline(inputData));

  m_color_b = Integer.parseInt(token.Token_Newline(inputData));

  saveFilePathName = token.Process_Int_to_Unicode(token.Token_Newline(inputData));

  registerFlag=Integer.parseInt(token.Token_Newline(inputData));


  float wPage = m_page_width;
  float hPage = m_page_height;
  float leftSpace = m_edge_left;
  float rightSpace = m_edge_right;
  float xcentSpace = m_margin_horiz;
  float topSpace = m_edge_top;
  float bottomSpace = m_edge_bottom;
  float ycentSpace = m_margin_vert;

  PdfReader reader = null;
  try {
   Document document = null;
   PdfWriter writer =null;
   PdfContentByte cb =null;
   PdfCopy copier =null;
   PdfImportedPage page =null;
   PdfStamper stamp = null;

   // X1/X2 hold each column's left and right edge, and Y1/Y2 each row's top and bottom, with rows
   // counted downward from the top edge. With zero rows or columns the arrays are empty, the write
   // to index 0 throws, and the catch returns an error message.
   float[] X1 = new float[m_columns];
   float[] X2 = new float[m_columns];

   float[] Y1 = new float[m_rows];
   float[] Y2 = new float[m_rows];

   // Example: a page 600 wide with side edges of 20, a gap of 10 and two columns gives width
   // (600-40-10)/2 = 275, so X1 = {20, 305} and X2 = {295, 580}.
   float width = (wPage - leftSpace - rightSpace - xcentSpace*(m_columns-1))/(m_columns*1.0f);
   X1[0] = leftSpace;
   X2[0] = X1[0] + width;

   for(int i=1;i<m_columns;i++){
 X1[i] = X2[i-1] + xcentSpace;
    X2[i] = X1[i] + width;
   }

   float height = (hPage - topSpace - bottomSpace - ycentSpace*(m_rows-1))/(m_rows*1.0f);
   Y1[0] = hPage-topSpace;
   Y2[0] = Y1[0] - height;

   for(int i=1;i<m_rows;i++){
    Y1[i] = Y2[i-1] - ycentSpace;
    Y2[i] = Y1[i] - height;
   }


   reader = new PdfReader(FilePathName,FilePassWord.getBytes());
   reader.consolidateNamedDestinations();
   int cntPages = reader.getNumberOfPages();

   document = new Document(new Rectangle(wPage,hPage));

   writer = PdfWriter.getInstance(document,new FileOutputStream(saveFilePathName));
   document.open();
   cb = writer.getDirectContent();

   // iPage is the 1-based source page number and p the current grid row; a new output page starts
   // after every m_rows rows.
   int iPage=0;
   int p=0;
   while(iPage<cntPages){ //for each row of pages
    for(int i=0;i<m_columns;i++){
    if(++iPage>cntPages)break;

    Rectangle rect = reader.getPageSizeWithRotation(iPage);
    float w0 = rect.getWidth();
    float h0 = rect.getHeight();
    
    // With note lines the page is fitted as if twice as wide, so it fills only the left half of
    // its box and the right half is left for the ruled lines.
    if(m_noteline==1)w0=w0*2f;

    float x1=X1[i];
    float x2=X2[i];
    float y1=Y1[p];
    float y2=Y2[p];

    float factorx = (x2 - x1)/w0;
    float factory = (y1 - y2)/h0;
    // The smaller scale keeps the whole page inside the cell, and the slack on the other axis is
    // split evenly to center it. Example: a 275 by 380 cell and a 595 by 842 page give factorx
    // 0.462 and factory 0.451, so factor is 0.451 and dx is about 3.3.
    float factor = (factorx<factory)?factorx:factory;
    
    float dx = (factorx==factor)? 0:(x2 - x1 - w0*factor)/2f;
    float dy = (factory==factor)? 0:(y1 - y2 - h0*factor)/2f;

    page = writer.getImportedPage(reader,iPage);
    int rotation = reader.getPageRotation(iPage);
    
    // For pages rotated 90 or 270 degrees these matrices turn the imported page back upright; for 90
    // its origin shifts up by the scaled height, for 270 right by the scaled page width.
    if(rotation==90){
        cb.addTemplate(page,0f,-factor,factor,0f,x1+dx,y2+dy+h0*factor);
    }
    else if(rotation==270)
        cb.addTemplate(page,0f,factor,-factor,0f,x1+dx+rect.getWidth()*factor,y2+dy);
    else
        cb.addTemplate(page,factor,0f,0f,factor,x1+dx,y2+dy);

    cb.setRGBColorStroke(m_color_r,m_color_g,m_color_b);

    if(m_border==1) cb.rectangle(x1+dx,y2+dy,w0*factor,h0*factor);
                    
    if(m_noteline==1){  // notelines
    float xLeft=x1+dx+w0*factor/2f;
    float xRight=x1+dx+w0*factor;    
    int cntLines= (int)(h0*factor/24f);       
    for(int ii=0;ii<cntLines;ii++){        
    float yp=y2+dy+(h0*factor/(cntLines*1f+1f))*(ii+1);    
    cb.moveTo(xLeft,yp);
    cb.lineTo(xRight,yp);    
    }      
    if(m_border==1){
    cb.moveTo(xLeft,y2+dy);
    cb.lineTo(xLeft,y2+dy+h0*factor);    
    }    
    }

    // One stroke paints the border, note lines and divider built up for this cell, in the stroke
    // color set above.
    cb.stroke();  

    }
  p++;
  if(p==m_rows){
    p=0;
    document.newPage();
  }
  }


  document.close();

  return "1";
  } catch (Exception e) {
   return "Error Message:"+e.getMessage();
  } finally {
   if(reader!=null) reader.close();
  }
 }
}
