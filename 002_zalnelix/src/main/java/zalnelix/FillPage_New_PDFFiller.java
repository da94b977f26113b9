/*
 * Draws form-fill items onto the pages of a PDF being stamped with OpenPDF/iText (com.lowagie):
 * wrapped text blocks, single text lines, check marks and images. Each public add method takes a
 * stamper and a JavaText item, shifts the item's coordinates by the per-page offsets held in the
 * parent FillPage, and picks the page's over or under content layer. It then draws inside a
 * saveState/restoreState pair, so rotation, opacity and fill settings do not carry over to later
 * items. Optional white-out, highlight, outlined shape, link action, transparency and rotation are
 * applied before the content itself. Every add method returns "1" on success or an "Error
 * Message:" string, so callers test the returned string rather than catching exceptions.
 */
package zalnelix;

import com.lowagie.text.Chunk;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfAction;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfGState;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.geom.AffineTransform;

public class FillPage_New_PDFFiller {
  /**
   * Supplies the per-page offset and rotation arrays, the fonts directory, the built-in font
   * switch and the token object that builds link actions; every add method reads it, so instances
   * must be made with the FillPage constructor.
   */
  public FillPage  parentFillPage ;  
  //------------------------------------------------ 
  public float XP[]=new float[4] ; 
  public float YP[]=new float[4] ; 
  public float XQ[]=new float[4] ; 
  public float YQ[]=new float[4] ; 
  public float XLowerLeft=0 ; 
  public float YLowerLeft=0 ; 
   
  //------------------------------------------------ 
  public FillPage_New_PDFFiller() {
    try {
      jbInit();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  //------------------------------------------------ 
   public FillPage_New_PDFFiller(FillPage FPAGE) {
   parentFillPage=FPAGE ;
   
   }
  //------------------------------------------------ 
  private void jbInit() throws Exception {
  }
  //------------------------------------------------ 
public String  Add_Multiple_Line(PdfStamper stamp,JavaText ZTEXT) { 
   try { 
    // pageIndexNumber is zero-based and indexes the parent's per-page arrays, while PdfStamper
    // numbers pages from 1, hence the +1 when fetching the content layer.
    int pageIndex=ZTEXT.pageIndexNumber ; 
    float m_ax= parentFillPage.m_page_ax[pageIndex] ; 
    float m_ay= parentFillPage.m_page_ay[pageIndex] ; 
    int m_rotate= parentFillPage.m_page_rotate[pageIndex] ; 
    PdfWriter writer=stamp.getWriter();  
    PdfContentByte cb = null ;  
    // underContent 0 draws above the existing page content; any other value draws beneath it,
    // where the original page can cover it.
    if ( ZTEXT.underContent==0 ) { 
       cb=stamp.getOverContent(ZTEXT.pageIndexNumber+1); 
    } 
    else { 
       cb=stamp.getUnderContent(ZTEXT.pageIndexNumber+1); 
    } 
       // Box coordinates are shifted by the page offset, e.g. x1=100 with m_ax=10 gives xx1=110;
       // yy1 is the top edge, yy2 the bottom edge and yy0 the top used for the text column.
       float yy0=ZTEXT.y0+m_ay; 
       float xx1=ZTEXT.x1+m_ax; 
       float yy1=ZTEXT.y1+m_ay; 
       float xx2=ZTEXT.x2+m_ax; 
       float yy2=ZTEXT.y2+m_ay; 
    // Paired with the restoreState at the end so the rotation and opacity set below stay local to
    // this item.
    cb.saveState(); 
    //--------------------------------------------------- 
    if ( ZTEXT.color_trans!=0 ) { 
      PdfGState gs =new PdfGState(); 
      // color_trans is a transparency amount, so opacity is its complement: 0.3 gives fill and
      // stroke opacity 0.7; 0 skips the graphics state entirely.
      gs.setFillOpacity(1-ZTEXT.color_trans); 
      gs.setStrokeOpacity(1-ZTEXT.color_trans); 
      cb.setGState(gs);             
    } 
    //------------------------------------------------------------ 
    double ANG=(double)ZTEXT.rotate_deg/180*Math.PI ; 
    // Rotates about the centre of the box, e.g. rotate_deg 90 gives ANG = PI/2, and every later
    // drawing step in this method is rotated with it.
    AffineTransform at=AffineTransform.getRotateInstance(ANG,(xx1+xx2)/2,(yy1+yy2)/2); 
    cb.transform(at); 
    // corner points of the polygon shapes
    float XP1,YP1,XP2,YP2,XP3,YP3,XP4,YP4 ; 
    //----------------------------------------------------------------------- 
    if ( ZTEXT.color_white_out!=null ) { //-------------------------white_out 
      cb.setColorFill(ZTEXT.color_white_out); 
      float xm=(xx1+xx2)/2f ; 
      float ym=(yy1+yy2)/2f ; 
      float dx=xx2-xx1 ;  
      float dy=yy1-yy2 ;  
      // Shape codes: 0 box, 1 square on the larger side, 2 enlarged ellipse, 3 circle, 4 and 5
      // triangles, 6 diamond; any other code builds no path before the fill.
      switch ( ZTEXT.check_draw_shape) { 
             case 0: cb.rectangle(xx1,yy2,xx2-xx1,yy1-yy2); break ;  
             // With dx=100 and dy=40 both become 100, giving a 100 by 100 square centred on the
             // box.
             case 1: dx=Math.max(dx,dy); dy=dx; 
                     cb.rectangle(xm-dx/2,ym-dy/2,dx,dy); break ; 
             // Scales both axes by 1.414, so a 100 by 40 box gets an ellipse 141.4 by 56.56
             // centred on it.
             case 2: dx=1.414f*dx; dy=1.414f*dy; 
                     cb.ellipse(xm-dx/2,ym-dy/2,xm+dx/2,ym+dy/2) ; break ; 
             // Radius is half the box diagonal: sqrt(100*100+40*40)/2 is about 53.85.
             case 3: dx=(float)Math.sqrt(dx*dx+dy*dy)/2 ; 
                     cb.circle(xm,ym,dx) ; break ; 
             case 4: 
                     // Apex sits 2*dy above the centre and the base dy below it, spanning xm-dx to
                     // xm+dx.
                     XP1=xm ; YP1= ym+dy*2; 
                     XP2=xm-dx ; YP2=ym-dy; 
                     XP3=xm+dx ; YP3=ym-dy; 
                     cb.newPath();// Move to the starting point. 
                     cb.moveTo(XP1, YP1); 
                     cb.lineTo(XP2, YP2); 
                     cb.lineTo(XP3, YP3); 
                     cb.closePath();
                     break ; 
             // Worked with dx=dy=100: apex at ym+135.65, base at ym-100, base corners at xm-137.57
             // and xm+137.57.
             case 5: dx=Math.max(dx,dy); dy=dx ; 
                     XP1=xm ; 
                     YP1=ym+(dy*0.5f+1.713f*dx/2); 
                     XP2=xm-(1.5f*dy+1.713f*dx/2)/1.713f ;  
                     YP2=ym-dy; 
                     XP3=xm+(1.5f*dy+1.713f*dx/2)/1.713f ;  
                     YP3=ym-dy; 
                     cb.newPath();// Move to the starting point. 
                     cb.moveTo(XP1, YP1); 
                     cb.lineTo(XP2, YP2); 
                     cb.lineTo(XP3, YP3); 
                     cb.closePath();
                     break ; 
             case 6:     
                     // Diamond vertices sit at the box midpoints but reach dx and dy from the
                     // centre, so the diamond extends to twice the box size.
                     XP1=xm ; YP1= ym-dy; 
                     XP2=xm-dx ; YP2=ym; 
                     XP3=xm ; YP3=ym+dy; 
                     XP4=xm+dx ; YP4=ym; 
                     cb.newPath();// Move to the starting point. 
                     cb.moveTo(XP1, YP1); 
                     cb.lineTo(XP2, YP2); 
                     cb.lineTo(XP3, YP3); 
                     cb.lineTo(XP4, YP4); 
                     cb.closePath();
                     break ; 
      } 
      // Fills whichever path the switch built, using the white-out colour set above.
      cb.fill(); 
    } 
    //----------------------------------------------------------------------- 
    if ( ZTEXT.color_highlight!=null ) { //-------------------------highlight 
    //-------------------------------------------------- 
     PdfGState gs =new PdfGState();      
     gs.setFillOpacity(ZTEXT.color_hightlight_trans); 
     // Nested save and restore keep the highlight's fill opacity from replacing the item's overall
     // transparency for the steps that follow.
     cb.saveState(); 
     cb.setGState(gs);             
     cb.setColorFill(ZTEXT.color_highlight);       
     // The highlight always covers the plain box, whatever check_draw_shape says.
     cb.rectangle(xx1,yy2,xx2-xx1,yy1-yy2); 
     cb.fill(); 
     cb.restoreState(); 
     //------------------------------------------------ 
    } 
    //----------------------------------------------------------------------- 
    if ( ZTEXT.border_size>0 ) {                   //------border outside 
      // Sets the dash pattern and line cap before the width and colour, so the outline uses the
      // chosen border style.
      ChangeLineStyle(cb,ZTEXT) ; 
      cb.setLineWidth(ZTEXT.border_size);       
      cb.setColorStroke(ZTEXT.color_border);       
      float xm=(xx1+xx2)/2f ; 
      float ym=(yy1+yy2)/2f ; 
      float dx=xx2-xx1 ;  
      float dy=yy1-yy2 ;  
      // Builds the same shape paths as the white-out step, so outline and fill line up for the
      // same shape code.
      switch ( ZTEXT.check_draw_shape) { 
             case 0: cb.rectangle(xx1,yy2,xx2-xx1,yy1-yy2); break ;  
             case 1: dx=Math.max(dx,dy); dy=dx; 
                     cb.rectangle(xm-dx/2,ym-dy/2,dx,dy); break ; 
             case 2: dx=1.414f*dx; dy=1.414f*dy; 
                     cb.ellipse(xm-dx/2,ym-dy/2,xm+dx/2,ym+dy/2) ; break ; 
             case 3: dx=(float)Math.sqrt(dx*dx+dy*dy)/2 ; 
                     cb.circle(xm,ym,dx) ; break ; 
             case 4: 
                     XP1=xm ; YP1= ym+dy*2; 
                     XP2=xm-dx ; YP2=ym-dy; 
                     XP3=xm+dx ; YP3=ym-dy; 
                     cb.newPath();// Move to the starting point. 
                     cb.moveTo(XP1, YP1); 
                     cb.lineTo(XP2, YP2); 
                     cb.lineTo(XP3, YP3); 
                     cb.closePath();
                     break ; 
             case 5: dx=Math.max(dx,dy); dy=dx ; 
                     XP1=xm ; 
                     YP1=ym+(dy*0.5f+1.713f*dx/2); 
                     XP2=xm-(1.5f*dy+1.713f*dx/2)/1.713f ;  
                     YP2=ym-dy; 
                     XP3=xm+(1.5f*dy+1.713f*dx/2)/1.713f ;  
                     YP3=ym-dy; 
                     cb.newPath();// Move to the starting point. 
                     cb.moveTo(XP1, YP1); 
                     cb.lineTo(XP2, YP2); 
                     cb.lineTo(XP3, YP3); 
                     cb.closePath();
                     break ; 
             case 6:     
                     XP1=xm ; YP1= ym-dy; 
                     XP2=xm-dx ; YP2=ym; 
                     XP3=xm ; YP3=ym+dy; 
                     XP4=xm+dx ; YP4=ym; 
                     cb.newPath();// Move to the starting point. 
                     cb.moveTo(XP1, YP1); 
                     cb.lineTo(XP2, YP2); 
                     cb.lineTo(XP3, YP3); 
                     cb.lineTo(XP4, YP4); 
                     cb.closePath();
                     break ; 
      } 
      cb.stroke() ; 
      //----------------------------------restore 
      cb.setLineDash(0); 
      cb.setLineCap(0); 
    } 
    //--------------------------------------------------- 
    if ( ZTEXT.action_string.compareTo("NO:0000")!=0 ) { 
       PdfAction ac=parentFillPage.token.GetPdfAction(ZTEXT.action_string,writer) ; 
       if ( ac !=null ) { 
        // The link rectangle is the box inset by the four margins, the same area the text column
        // uses.
        cb.setAction(ac,xx1+ZTEXT.x_Margin1,yy2+ZTEXT.y_Margin2,xx2-ZTEXT.x_Margin2,yy1-ZTEXT.y_Margin1); 
       } 
    }  
    //----------------------------------------------------------------------- 
    float lineSpacing=ZTEXT.lineSpacing ; 
    float firstLineIndent=ZTEXT.firstLineIndent; 
    int ALIGN=ZTEXT.textAlign ; 
    // Codes 0 to 3 map to left, centre, right and justified; any other value is passed to
    // ColumnText unchanged.
    if ( ALIGN==0 ) ALIGN=Element.ALIGN_LEFT ; 
    else if ( ALIGN==1) ALIGN=Element.ALIGN_CENTER ; 
    else if ( ALIGN==2) ALIGN=Element.ALIGN_RIGHT ; 
    else if ( ALIGN==3) ALIGN=Element.ALIGN_JUSTIFIED ; 
    String tmpStr=ZTEXT.textString ; 
    BaseFont bf ; 
    String filePathname=ZTEXT.fontFileName ; 
    // A name without a drive separator ":\" is taken as relative to the parent's fonts directory.
    if (  filePathname.indexOf(":\\") <0 ) filePathname=this.parentFillPage.m_FontsDir+ZTEXT.fontFileName ; 
    // Encoding 0 uses single-byte Cp1252 and embeds the font only when fontEnbed is 2, or uses the
    // built-in font name from GetAdobeFontName when m_str_adobe_font is not "NO"; any other
    // encoding uses embedded Identity-H for the full character range.
    if ( ZTEXT.fontEncode==0 )  { 
      if ( parentFillPage.m_str_adobe_font.compareTo("NO")==0 ) {                 
       if ( ZTEXT.fontEnbed != 2 )   
         bf = BaseFont.createFont(filePathname,"Cp1252",false);       
       else  
       bf = BaseFont.createFont(filePathname,"Cp1252",true);       
      } 
      else 
         bf = BaseFont.createFont(parentFillPage.GetAdobeFontName(ZTEXT),"Cp1252",false); 
    } 
    else 
      bf = BaseFont.createFont(filePathname,"Identity-H",true); 
     // Ascent and descent at the item's font size scale the underline and strike lines and the
     // vertical alignment below.
     float ascent = bf.getFontDescriptor(BaseFont.ASCENT,ZTEXT.fontSize);         
     float descent = bf.getFontDescriptor(BaseFont.DESCENT,ZTEXT.fontSize);         
     int styleFlag=com.lowagie.text.Font.NORMAL; 
     // Style codes 0 to 3 map to normal, bold, italic and bold-italic; other codes keep NORMAL.
     if ( ZTEXT.styleFlag==0 ) styleFlag=com.lowagie.text.Font.NORMAL; 
     else if ( ZTEXT.styleFlag==1  ) styleFlag=com.lowagie.text.Font.BOLD ; 
     else if ( ZTEXT.styleFlag==2)  styleFlag=com.lowagie.text.Font.ITALIC ; 
     else if ( ZTEXT.styleFlag==3 )  styleFlag=com.lowagie.text.Font.BOLDITALIC ; 
     Font font=new Font(bf,ZTEXT.fontSize,styleFlag,ZTEXT.color) ; 
     ColumnText ct = new ColumnText(cb); 
     // Clears any dash or cap left from the border so underline and strike lines draw solid.
     cb.setLineDash(0); 
     cb.setLineCap(0); 
     Chunk chunk =new Chunk(tmpStr,font); 
     if ( ZTEXT.underLine==1 ) { 
     if ( ZTEXT.boldFlag==0 ) {   
      // Thickness and offset scale with ascent minus descent: with ascent 9 and descent -3 (12
      // units) the line is 0.5088 thick at -1.728; the bold branch gives 1.0176 at -2.04.
      chunk.setUnderline((ascent-descent)*0.0424f,-(ascent-descent)*0.144f); 
     } 
     else { 
      chunk.setUnderline((ascent-descent)*0.0848f,-(ascent-descent)*0.17f); 
     } 
     } 
     if ( ZTEXT.strikeThrough==1 ) { 
      // Drawn above the baseline: with 12 units it is 0.5088 thick at +3.096.
      chunk.setUnderline((ascent-descent)*0.0424f,(ascent-descent)*0.258f); 
     } 
     if ( ZTEXT.stroke_type==1 ) {                  //-----stroke 
          // Outline width is a percentage of font size, e.g. size 12 at 5 percent gives 0.6.
          chunk.setTextRenderMode(PdfContentByte.TEXT_RENDER_MODE_STROKE 
                                   ,ZTEXT.fontSize*ZTEXT.stoke_percent_font/100f 
                                   ,ZTEXT.color_stroke); 
     } 
     else if ( ZTEXT.stroke_type==2 ) {                  //-----fillStroke 
          chunk.setTextRenderMode(PdfContentByte.TEXT_RENDER_MODE_FILL_STROKE 
                                   ,ZTEXT.fontSize*ZTEXT.stoke_percent_font/100f                                    
                                   ,ZTEXT.color_stroke); 
     } 
     Phrase phrase = new Phrase(chunk); 
     ct.setIndent(firstLineIndent); 
     // Top alignment writes the column in one pass; the column runs from yy2 plus the bottom
     // margin up to yy0 minus the top margin.
     if ( ZTEXT.textAlignVertical==0 ) { //----------------if align_top 
      ct.setSimpleColumn(phrase 
      ,xx1+ZTEXT.x_Margin1,yy2+ZTEXT.y_Margin2  
      ,xx2-ZTEXT.x_Margin2 ,yy0-ZTEXT.y_Margin1 
      ,lineSpacing,ALIGN); 
      ct.go()  ; 
     } 
     else {                             //----------------align middle/bottom 
      ct.setSimpleColumn(phrase 
      ,xx1+ZTEXT.x_Margin1,yy2+ZTEXT.y_Margin2  
      ,xx2-ZTEXT.x_Margin2 ,yy0-ZTEXT.y_Margin1 
      ,lineSpacing,ALIGN); 
      // go(true) only simulates the layout, so no text is drawn yet; it yields the number of lines
      // the text needs.
      ct.go(true)  ; 
        int linesWritten=ct.getLinesWritten(); 
        // Free space under the text: yy0=700, yy2=500, margins 5 each, 3 lines at spacing 12 and
        // descent -3 give 700-500-10-36-3 = 151; middle alignment halves it to 75.5.
        float height=yy0-yy2-ZTEXT.y_Margin1-ZTEXT.y_Margin2-linesWritten*lineSpacing+descent ; 
        if ( ZTEXT.textAlignVertical==1 )  height=height/2 ; 
        // Moving the column top down by the free space pushes the text to the bottom, or to the
        // middle for code 1; the phrase is supplied again for the real pass.
        yy0=yy0-height; 
        ct.setSimpleColumn(phrase 
        ,xx1+ZTEXT.x_Margin1,yy2+ZTEXT.y_Margin2  
        ,xx2-ZTEXT.x_Margin2 ,yy0-ZTEXT.y_Margin1 
        ,lineSpacing,ALIGN); 
        ct.go()  ; 
     } 
    cb.restoreState(); 
    return "1" ; 
   } 
   catch (Exception ex) { 
    // Any failure, such as a missing font file, is returned as text instead of being thrown.
    return "Error Message:"+ex.getMessage() ; 
   } 
} 
 //----------------------------------------------------------------------- 
public  void ChangeLineStyle(PdfContentByte cb,JavaText ZTEXT ) { 
   // Style codes are strings "0" to "7"; an unknown code leaves the current dash and cap
   // unchanged. All lengths scale with border_size, e.g. size 2 with style "3" gives 8-unit dashes
   // and 6-unit gaps.
   if ( ZTEXT.border_Style_str.compareTo("0") ==0 )  { 
    cb.setLineDash(0); 
    cb.setLineCap(0); 
   } 
   else if ( ZTEXT.border_Style_str.compareTo("1") ==0 )  { 
    // A zero-length dash with round caps draws dots; size 2 spaces them 4 units apart.
    cb.setLineDash(0,ZTEXT.border_size*2,0) ; 
    cb.setLineCap(1); 
   } 
   else if ( ZTEXT.border_Style_str.compareTo("2") ==0 )  { 
    cb.setLineDash(ZTEXT.border_size,ZTEXT.border_size,0) ; 
    cb.setLineCap(0); 
   } 
   else if ( ZTEXT.border_Style_str.compareTo("3") ==0 )  { 
    cb.setLineDash(ZTEXT.border_size*4,ZTEXT.border_size*3,0) ; 
    cb.setLineCap(0); 
   } 
   else if ( ZTEXT.border_Style_str.compareTo("4") ==0 )  { 
    // Dash-dot pattern: size 2 gives dash 8, gap 6, dot 2, gap 6.
    float pattern[]={4f,3f,1f,3f}; 
    pattern[0]*=ZTEXT.border_size ; 
    pattern[1]*=ZTEXT.border_size ; 
    pattern[2]*=ZTEXT.border_size ; 
    pattern[3]*=ZTEXT.border_size ; 
    cb.setLineDash(pattern,0) ; 
    cb.setLineCap(0); 
   } 
   else if ( ZTEXT.border_Style_str.compareTo("5") ==0 )  { 
    cb.setLineDash(ZTEXT.border_size*8,ZTEXT.border_size*3,0) ; 
    cb.setLineCap(0); 
   } 
   else if ( ZTEXT.border_Style_str.compareTo("6") ==0 )  { 
    float pattern[]={8f,3f,1f,3f}; 
    pattern[0]*=ZTEXT.border_size ; 
    pattern[1]*=ZTEXT.border_size ; 
    pattern[2]*=ZTEXT.border_size ; 
    pattern[3]*=ZTEXT.border_size ; 
    cb.setLineDash(pattern,0) ; 
    cb.setLineCap(0); 
   } 
   else if ( ZTEXT.border_Style_str.compareTo("7") ==0 )  { 
    // Dash-dot-dot pattern: one long dash followed by two short dots, each separated by a gap of
    // three times the border size.
    float pattern[]={8f,3f,1f,3f,1f,3f}; 
    pattern[0]*=ZTEXT.border_size ; 
    pattern[1]*=ZTEXT.border_size ; 
    pattern[2]*=ZTEXT.border_size ; 
    pattern[3]*=ZTEXT.border_size ; 
    pattern[4]*=ZTEXT.border_size ; 
    pattern[5]*=ZTEXT.border_size ; 
    cb.setLineDash(pattern,0) ; 
    cb.setLineCap(0); 
   } 
} 
 //----------------------------------------------------------------------- 
public String  Add_SingleLine(PdfStamper stamp,JavaText ZTEXT) { 
   try { 
    int pageIndex=ZTEXT.pageIndexNumber ; 
    float m_ax= parentFillPage.m_page_ax[pageIndex] ; 
    float m_ay= parentFillPage.m_page_ay[pageIndex] ; 
    int m_rotate= parentFillPage.m_page_rotate[pageIndex] ; 
    PdfWriter writer=stamp.getWriter();  
    PdfContentByte cb = null ;  
    if ( ZTEXT.underContent==0 ) { 
       cb=stamp.getOverContent(ZTEXT.pageIndexNumber+1); 
    } 
    else { 
       cb=stamp.getUnderContent(ZTEXT.pageIndexNumber+1); 
    } 
       // The same page offset shift as the multi-line method; here yy0 is the text baseline and x1
       // the anchor point for alignment.
       float yy0=ZTEXT.y0+m_ay; 
       float xx1=ZTEXT.x1+m_ax; 
       float yy1=ZTEXT.y1+m_ay; 
       float xx2=ZTEXT.x2+m_ax; 
       float yy2=ZTEXT.y2+m_ay; 
    String tmpStr=ZTEXT.textString ; 
    cb.saveState(); 
    //--------------------------------------------------- 
    if ( ZTEXT.color_trans!=0 ) { 
      PdfGState gs =new PdfGState(); 
      gs.setFillOpacity(1-ZTEXT.color_trans); 
      gs.setStrokeOpacity(1-ZTEXT.color_trans); 
      cb.setGState(gs);             
    } 
    //------------------------------------------------------------ 
    double ANG=(double)ZTEXT.rotate_deg/180f*Math.PI ; 
    // Rotates about the text anchor (xx1, yy0), before xx1 is moved for alignment.
    AffineTransform at=AffineTransform.getRotateInstance(ANG,xx1,yy0); 
    cb.transform(at); 
    BaseFont bf ; 
    String filePathname=ZTEXT.fontFileName ; 
    if (  filePathname.indexOf(":\\") <0 ) filePathname=this.parentFillPage.m_FontsDir+ZTEXT.fontFileName ; 
    if ( ZTEXT.fontEncode==0 )  { 
      if ( parentFillPage.m_str_adobe_font.compareTo("NO")==0 ) {                 
       if ( ZTEXT.fontEnbed != 2 )   
         bf = BaseFont.createFont(filePathname,"Cp1252",false);       
       else   bf = BaseFont.createFont(filePathname,"Cp1252",true);       
      } 
      else 
         bf = BaseFont.createFont(parentFillPage.GetAdobeFontName(ZTEXT),"Cp1252",false); 
    } 
    else 
      bf = BaseFont.createFont(filePathname,"Identity-H",true); 
     float ascent = bf.getFontDescriptor(BaseFont.ASCENT,ZTEXT.fontSize);         
     float descent = bf.getFontDescriptor(BaseFont.DESCENT,ZTEXT.fontSize);         
    //---------------------------------- 
    float width=bf.getWidthPoint(ZTEXT.textString,ZTEXT.fontSize); 
    int ALIGN=ZTEXT.textAlign ; 
    float xx1_save=xx1 ; 
    // With anchor 200 and width 80, left spans 200 to 280, centre 160 to 240 and right 120 to 200;
    // other codes, justified included, fall back to left and keep the given x1 and x2.
    if ( ALIGN==0 )   {ALIGN=Element.ALIGN_LEFT ; xx2=xx1+width;} 
    else if ( ALIGN==1 ) {ALIGN=Element.ALIGN_CENTER ; xx1=xx1_save-width/2 ; xx2=xx1_save+width/2;} 
    else if ( ALIGN==2 ) {ALIGN=Element.ALIGN_RIGHT ; ; xx1=xx1_save-width ; xx2=xx1_save;} 
    else ALIGN=Element.ALIGN_LEFT ; 
    //----------------------------------- 
    if ( ZTEXT.color_white_out!=null ) { //-------------------------white_out 
      cb.setColorFill(ZTEXT.color_white_out); 
      // Covers the measured text span horizontally and y2 to y1 vertically.
      cb.rectangle(xx1,yy2,xx2-xx1,yy1-yy2); 
      cb.fill(); 
    } 
    //---------------------------------------------- 
    if ( ZTEXT.action_string.compareTo("NO:0000")!=0 ) { 
      PdfAction ac=parentFillPage.token.GetPdfAction(ZTEXT.action_string,writer) ; 
      if ( ac !=null ) { 
        // The link matches the white-out area, with no margins applied.
        cb.setAction(ac,xx1,yy2,xx2,yy1); 
      } 
    }  
    //----------------------------------------------------------------------- 
     int styleFlag=com.lowagie.text.Font.NORMAL; 
     if ( ZTEXT.styleFlag==0 ) styleFlag=com.lowagie.text.Font.NORMAL; 
     else if ( ZTEXT.styleFlag==1  ) styleFlag=com.lowagie.text.Font.BOLD ; 
     else if ( ZTEXT.styleFlag==2)  styleFlag=com.lowagie.text.Font.ITALIC ; 
     else if ( ZTEXT.styleFlag==3 )  styleFlag=com.lowagie.text.Font.BOLDITALIC ; 
     Font font=new Font(bf,ZTEXT.fontSize,styleFlag,ZTEXT.color) ; 
     cb.setLineDash(0); 
     cb.setLineCap(0); 
    //------------------------ 
    Chunk chunk =new Chunk(tmpStr,font); 
    if ( ZTEXT.underLine==1 ) { 
     if ( ZTEXT.boldFlag==0 ) {   
      chunk.setUnderline((ascent-descent)*0.0424f,-(ascent-descent)*0.144f); 
     } 
     else { 
      chunk.setUnderline((ascent-descent)*0.0848f,-(ascent-descent)*0.17f); 
     } 
    } 
    if ( ZTEXT.strikeThrough==1 ) { 
      chunk.setUnderline((ascent-descent)*0.0424f,(ascent-descent)*0.258f); 
    } 
    if ( ZTEXT.stroke_type==1 ) {                  //-----stroke 
          chunk.setTextRenderMode(PdfContentByte.TEXT_RENDER_MODE_STROKE 
                                   ,ZTEXT.fontSize*ZTEXT.stoke_percent_font/100f 
                                   ,ZTEXT.color_stroke); 
     } 
     else if ( ZTEXT.stroke_type==2 ) {                  //-----fillStroke 
          chunk.setTextRenderMode(PdfContentByte.TEXT_RENDER_MODE_FILL_STROKE 
                                   ,ZTEXT.fontSize*ZTEXT.stoke_percent_font/100f                                    
                                   ,ZTEXT.color_stroke); 
     } 
    Phrase phrase = new Phrase(chunk); 
    // Always anchored at the saved x1, so the alignment passed here and the box computed above
    // agree.
    ColumnText.showTextAligned(cb, ALIGN,phrase,xx1_save ,yy0, 0f); 
    cb.restoreState(); 
    return "1" ; 
   } 
   catch (Exception ex) { 
    return "Error Message:"+ex.getMessage() ; 
   } 
} 
 //-----------------------------------end ---------------------------------- 
 //---------------------------------------------------------------------------- 
 public String  Add_Check_Box(PdfStamper stamp,JavaText CHECKBOX) { 
   try { 
    int pageIndex=CHECKBOX.pageIndexNumber ; 
    float m_ax= parentFillPage.m_page_ax[pageIndex] ; 
    float m_ay= parentFillPage.m_page_ay[pageIndex] ; 
    int m_rotate= parentFillPage.m_page_rotate[pageIndex] ; 
    PdfWriter writer=stamp.getWriter();  
    PdfContentByte cb = null ;  
    if ( CHECKBOX.underContent==0 ) { 
       cb=stamp.getOverContent(CHECKBOX.pageIndexNumber+1); 
    } 
    else { 
       cb=stamp.getUnderContent(CHECKBOX.pageIndexNumber+1); 
    } 
    cb.saveState(); 
    //--------------------- transparency 
    if ( CHECKBOX.color_trans!=0 ) { 
      PdfGState gs =new PdfGState(); 
      gs.setFillOpacity(1-CHECKBOX.color_trans); 
      gs.setStrokeOpacity(1-CHECKBOX.color_trans); 
      cb.setGState(gs);             
    } 
    //-------------------------------------- 
       float xx1=CHECKBOX.x1-CHECKBOX.fontSize/2f+m_ax;  
       float yy1=CHECKBOX.y1+CHECKBOX.fontSize/2f+m_ay; //------------check box 
       float xx2=CHECKBOX.x1+CHECKBOX.fontSize/2f+m_ax ; 
       float yy2=CHECKBOX.y1-CHECKBOX.fontSize/2f+m_ay ; 
       float xc=(xx1+xx2)/2 ; 
       float yc=(yy1+yy2)/2 ; 
       // dd is the box side, so every mark scales with fontSize; line width is a tenth of it, 1.0
       // for size 10.
       float dd=Math.min(xx2-xx1,yy1-yy2); 
    if ( CHECKBOX.color_white_out!=null ) { //-------------------------white_out 
      cb.setColorFill(CHECKBOX.color_white_out); 
      cb.rectangle(xx1,yy2,xx2-xx1,yy1-yy2); 
      cb.fill(); 
    } 
    //-------------------------- 
    cb.setLineDash(0); 
    cb.setColorStroke(CHECKBOX.color); 
    cb.setColorFill(CHECKBOX.color); 
    cb.setLineWidth(dd*0.1f); 
    // Round caps and joins soften the ends and corners of the cross and check strokes.
    cb.setLineCap(1); 
    cb.setLineJoin(1); 
    if ( CHECKBOX.check_draw_shape==0 ) { //-------draw cross 
      // Two diagonals reaching 0.4*dd from the centre: plus and minus 4 units for a size-10 box.
      cb.moveTo(xc-dd*0.4f, yc-dd*0.4f); 
      cb.lineTo(xc+dd*0.4f, yc+dd*0.4f); 
      cb.moveTo(xc-dd*0.4f, yc+dd*0.4f); 
      cb.lineTo(xc+dd*0.4f, yc-dd*0.4f); 
      cb.stroke(); 
    } 
    else if ( CHECKBOX.check_draw_shape==1 ) { //------------draw check 
      // Three-point check mark, with offsets given as fractions of dd about the centre.
      cb.moveTo(xc-0.3218f*dd, yc+0.0000f*dd); 
      cb.lineTo(xc-0.0942f*dd, yc-0.2921f*dd); 
      cb.lineTo(xc+0.4000f*dd, yc+0.4000f*dd); 
      cb.stroke(); 
    } 
    else if ( CHECKBOX.check_draw_shape==2 ) { //------------draw circle 
      // A stroked ring of radius 0.425*dd around a filled dot of radius 0.15*dd; shape codes above
      // 2 draw nothing.
      cb.circle(xc,yc,dd*0.425f); 
      cb.stroke(); 
      cb.circle(xc,yc,dd*0.15f); 
      cb.fillStroke(); 
    } 
    // State is restored before the link is added; the link uses the square's corners.
    cb.restoreState() ; 
    //--------------------------------------------------- 
    if ( CHECKBOX.action_string.compareTo("NO:0000")!=0 ) { 
       PdfAction ac=parentFillPage.token.GetPdfAction(CHECKBOX.action_string,writer) ; 
       if ( ac !=null ) cb.setAction(ac,xx1,yy2,xx2,yy1); 
    }  
    return "1" ; 
   } 
   catch (Exception ex) { 
    return "Error Message:"+ex.getMessage() ; 
   } 
} 
//------------------------------------End Check Box --------------- 
 //----------------------------------------------------------------------- 
 public String Add_Image(PdfStamper stamp,JavaText ZIMAGE) { //--Rendering image 
   try { 
    int pageIndex=ZIMAGE.pageIndexNumber ; 
    float m_ax= parentFillPage.m_page_ax[pageIndex] ; 
    float m_ay= parentFillPage.m_page_ay[pageIndex] ; 
    int m_rotate= parentFillPage.m_page_rotate[pageIndex] ; 
    PdfWriter writer=stamp.getWriter();  
    PdfContentByte cb = null ;  
    if ( ZIMAGE.underContent==0 ) { 
       cb=stamp.getOverContent(ZIMAGE.pageIndexNumber+1); 
    } 
    else { 
       cb=stamp.getUnderContent(ZIMAGE.pageIndexNumber+1); 
    } 
   cb.saveState(); 
    // Image box after the page shift: yISYL is the top edge and yISYH the bottom edge.
    float xISXL=ZIMAGE.x1+m_ax;   
    float yISYL=ZIMAGE.y1+m_ay; 
    float xISXH=ZIMAGE.x2+m_ax;   
    float yISYH=ZIMAGE.y2+m_ay; 
  //-------------------------------------- 
   double ANG=ZIMAGE.rotate_deg/180f*Math.PI ; 
   // Rotates about the image box centre; rotate_deg 45 gives PI/4.
   AffineTransform at=AffineTransform.getRotateInstance(ANG,(xISXL+xISXH)/2,(yISYL+yISYH)/2); 
   cb.transform(at); 
   if ( ZIMAGE.color_white_out!=null ) { //-------------------------white_out 
      cb.setColorFill(ZIMAGE.color_white_out); 
      // Clears the box behind the image so the original page content does not show through.
      cb.rectangle(xISXL,yISYH,xISXH-xISXL,yISYL-yISYH); 
      cb.fill(); 
    } 
    //-------------------------- 
   //----------------------------------------------------- 
   if ( ZIMAGE.action_string.compareTo("NO:0000")!=0 ) { //----------------yes 
     PdfAction ac=parentFillPage.token.GetPdfAction(ZIMAGE.action_string,writer) ; 
     if ( ac !=null ) cb.setAction(ac,xISXL,yISYH, xISXH,yISYL); 
   } 
   //-------------------------------------------------------------- 
   if ( ZIMAGE.image!=null ){ 
     (ZIMAGE.image).scalePercent(100f,100f); //-------------- 
     // Reset to 100 percent just above, so the plain size is the image's own size and earlier
     // scaling is not compounded.
     float wi=(ZIMAGE.image).getPlainWidth() ; 
     float hi=(ZIMAGE.image).getPlainHeight() ; 
     // Percentages stretch the image to fill the box exactly, e.g. a 200-unit-wide image in a
     // 100-unit box gets 50 percent; width and height scale independently, so the aspect ratio is
     // not kept.
     float wiPctScale=(xISXH-xISXL)/wi*100; 
     float hiPctScale=(yISYL-yISYH)/hi*100; 
     (ZIMAGE.image).scalePercent(wiPctScale,hiPctScale); 
     (ZIMAGE.image).setAbsolutePosition(xISXL,yISYH); //lower left corner 
     // A null image still gets the white-out and link, and nothing is drawn.
     cb.addImage(ZIMAGE.image); 
   } 
   //----------------------------------------------------------------------------- 
   cb.restoreState() ; 
    return "1" ; 
   } 
   catch (Exception ex) { 
    return "Error Message:"+ex.getMessage() ; 
   } 
  } 
}// end class
