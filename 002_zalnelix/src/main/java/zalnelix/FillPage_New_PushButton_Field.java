/*
 * Adds a push-button form field to a stamped PDF. One parent field carries the name, tooltip and
 * read-only/required flags. Each unused type-105 entry in the parent FillPage's Texts list with
 * the same name becomes a widget kid placed on its own page. Get_Kid_PushButton builds each widget
 * from the entry's box, page offset, rotation, font, colours and border, then marks the entry used
 * so no later call adds it again.
 */
package zalnelix;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfFormField;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.PushbuttonField;

public class FillPage_New_PushButton_Field
{
	/**
	 * Supplies the Texts list, the per-page offset and rotation arrays, and the font and action
	 * helpers; it stays null under the no-argument constructor, so callers must use the other one
	 * before adding a field.
	 */
	FillPage parentFillPage;
	
	public FillPage_New_PushButton_Field() {}
	
   	public FillPage_New_PushButton_Field(FillPage fillPage)
   		{this.parentFillPage = fillPage;}
   	
   	
   	// ********** BUTTON FIELD  **************
    public String Add_Form_Field_PushButton(PdfStamper stamp, JavaText Token)
    {
    	// Any exception is caught and returned as an "Error Message:" string rather than thrown;
    	// "1" means the field was added.
    	try {
    		
    	    PdfWriter writer = stamp.getWriter();
    		
    		PdfFormField app = PdfFormField.createPushButton(writer);
    		
    		app.setFieldName( Token.form_name );

    		if( Token.form_tooltip.length() > 0 )
    			app.put( PdfName.TU, new PdfString(Token.form_tooltip) );

    		int flag=0;

    		if( Token.form_op_readonly == 1 )
    			flag |= PdfFormField.FF_READ_ONLY;

     		if( Token.form_op_required == 1 )
    			 flag |= PdfFormField.FF_REQUIRED;

    		// Flags are set on the parent only; in PDF the Ff entry is inheritable, so the kid
    		// widgets share them.
    		app.setFieldFlags(flag);
    		
    		for( int t=0; t<parentFillPage.textCount; t++ )
    		{
    			JavaText tk = parentFillPage.Texts[t];
    			
    			// Matching is by exact name, and form_used_flag keeps one entry from becoming a
    			// widget under two parents.
    			if( tk.textType==105 && tk.form_used_flag==0 )
    			{
       				if( tk.form_name.compareTo(Token.form_name)==0 )
    				{
    					PdfFormField kid = Get_Kid_PushButton( writer, tk );
    					
    					if( kid != null )
    					{
    						// pageIndexNumber is zero-based, while the stamper counts pages from
    						// 1.
    						kid.setPlaceInPage( tk.pageIndexNumber+1 );
    						app.addKid(kid);
    					}
    				}
    			}
    		}
    		

    		stamp.addAnnotation(app, Token.pageIndexNumber+1);

    		return "1";

    	}
    	catch( Exception e)
    	{ 
    	  return "Error Message:"+ e.getMessage();
    	}
    	
    }


    PdfFormField Get_Kid_PushButton( PdfWriter writer, JavaText Token )
    {
    	try {
    		int pg = Token.pageIndexNumber;

            // Token coordinates are relative to the page; adding the page's stored offsets gives
            // the absolute box, e.g. x1 of 10 with an offset of 36 becomes 46.
            float current_pax = parentFillPage.m_page_ax[pg]; 
            float current_pay = parentFillPage.m_page_ay[pg];
    		int current_rot = parentFillPage.m_page_rotate[pg];
    		
    		float x1 = Token.x1 + current_pax;
    		float y1 = Token.y1 + current_pay;
    		float x2 = Token.x2 + current_pax;
    		float y2 = Token.y2 + current_pay;
    		
    		// y2 is passed as the lower edge and y1 as the upper edge of the widget rectangle.
    		PushbuttonField app = new PushbuttonField(writer, new Rectangle(x1,y2,x2,y1), null );
    		    		
    		app.setText(Token.textString);
     		
    		BaseFont fnt = parentFillPage.token.GetAdobeFormFont(Token,parentFillPage);
     		// When no font is found, the library's default font is kept.
     		if( fnt != null )
    			app.setFont( fnt );
    		
       		app.setFontSize( Token.fontSize );
    		app.setTextColor( Token.color );

    		// Token and page rotation are summed and wrapped once, e.g. 270 + 180 = 450 becomes
    		// 90.
    		int rot = (int)(Token.rotate_deg + current_rot);
    		if( rot >= 360 )rot -= 360;
    		
    		app.setRotation( rot );
    		
    		// Values other than 0 to 3 leave the library's default visibility.
    		if( Token.form_visible == 0 )
    			app.setVisibility( PushbuttonField.VISIBLE );
    		else if( Token.form_visible == 1 )
    			app.setVisibility( PushbuttonField.HIDDEN );
    		else if( Token.form_visible == 2 )
    			app.setVisibility( PushbuttonField.VISIBLE_BUT_DOES_NOT_PRINT );
    		else if( Token.form_visible == 3 )
    			app.setVisibility( PushbuttonField.HIDDEN_BUT_PRINTABLE );

     		if( Token.color_white_out != null )
    			app.setBackgroundColor( Token.color_white_out );
     		
    	    if( Token.border_size > 0.0f )
    	    {
    	    	app.setBorderWidth( Token.border_size );
    	    	app.setBorderColor( Token.color_border );
    	    	
    	    	// PDF border styles: 0=Solid, 1=Dashed, 2=Beveled, 3=Inset, 4=Underline; anything else falls back to solid
    	    	if( Token.border_style == 0 )
    	    		app.setBorderStyle(0);
    	    	else if( Token.border_style == 1 )
    	    		app.setBorderStyle(1);
     	    	else if( Token.border_style == 2 )
    	    		app.setBorderStyle(2);
     	    	else if( Token.border_style == 3 )
    	    		app.setBorderStyle(3);
     	    	else if( Token.border_style == 4 )
    	    		app.setBorderStyle(4);
     	    	else 
    	    		app.setBorderStyle(0);
    	    }
   	        
    		// Set only once the widget is fully configured; if an exception occurs earlier, the
    		// entry stays unused and null is returned, so the caller skips it.
    		Token.form_used_flag = 1;
    		
    		PdfFormField retSet = app.getField();
     		
    		parentFillPage.token.SetPdfFieldAction( retSet, Token.action_string, writer );

    		return retSet;
    	}
    	catch( Exception e)
    	{ return null;
    	}
    	
    }

}
