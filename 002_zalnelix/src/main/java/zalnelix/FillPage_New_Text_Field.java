/*
 * Adds a text form field to a stamped PDF in one of two ways. When the token reports a single
 * widget, Add_Single_Text_Field builds one merged field-and-widget from that token alone.
 * Otherwise Add_Form_Field_TextField creates a parent holding the name, value, default, tooltip
 * and flags. It then attaches one kid per unused type-100 entry in the parent FillPage's Texts
 * list that has the same name, each built by Get_Kid_Text_Field. Both paths attach the field's
 * action, store its indirect reference in every m_CO_Refs slot whose name matches, and add it on
 * the token's page.
 */
package zalnelix;

import com.lowagie.text.Element;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfFormField;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.TextField;

public class FillPage_New_Text_Field
{
	/**
	 * Supplies the Texts list, the per-page offset and rotation arrays, the font and action
	 * helpers, and the m_CO_Names/m_CO_Refs tables; it stays null under the no-argument
	 * constructor.
	 */
	FillPage parentFillPage;
	
	public FillPage_New_Text_Field() {}
	
   	public FillPage_New_Text_Field(FillPage fillPage)
   		{this.parentFillPage = fillPage;}
   	
   	
   	// ********** TEXT FIELD **************
	public String Add_Form_Field_TextField(PdfStamper stamp, JavaText Token)
	{
		// A count of exactly 1 takes the merged path; any other count, including 0, builds a
		// parent with kids.
		if( Token.form_fields_count == 1 )
			return Add_Single_Text_Field(stamp, Token);

		try {
			
		    PdfWriter writer = stamp.getWriter();
			
			boolean ismultiline = false;
			if( Token.form_text_multi == 1 )
				ismultiline = true;

			boolean ispassword = false;
			if( Token.form_op_password == 1 )
				ispassword = true;

			// form_maxlen is passed straight to the library here, while the merged path sets a
			// maximum only when it is above 0.
			PdfFormField app = PdfFormField.createTextField(writer, ismultiline, ispassword, Token.form_maxlen);

			app.setFieldName( Token.form_name );

			// The value is stored as a PDF string.
			app.setValueAsString(Token.textString);
			app.setDefaultValueAsString( Token.form_default_value );
			
			if( Token.form_tooltip.length() > 0 )
				app.put( PdfName.TU, new PdfString(Token.form_tooltip) );

			int flag=0;

			if( Token.form_op_readonly == 1 )
				flag |= PdfFormField.FF_READ_ONLY;

			if( Token.form_op_required == 1 )
				 flag |= PdfFormField.FF_REQUIRED;
			
			if( Token.form_op_scrolllongtext == 1 )
				flag |= PdfFormField.FF_DONOTSCROLL;

			if( Token.form_op_nospellcheck == 1  )
				flag |= PdfFormField.FF_DONOTSPELLCHECK;
			
			if( Token.form_op_fileselect == 1  )
				flag |= PdfFormField.FF_FILESELECT;
	
			// Flags sit on the parent; in PDF the Ff entry is inheritable, so every kid widget
			// shares them.
			app.setFieldFlags(flag);
			
			for( int t=0; t<parentFillPage.textCount; t++ )
			{
				JavaText tk = parentFillPage.Texts[t];

				// Only unused entries of type 100 with exactly the same name become kids, and
				// Get_Kid_Text_Field marks each one used so it is not attached twice.
				if( tk.textType==100 && tk.form_used_flag==0 )
				{
					if( tk.form_name.compareTo(Token.form_name)==0 )
					{
						PdfFormField kid = Get_Kid_Text_Field( writer, tk );

						if( kid != null )
						{
							// Kid page numbers are one-based, so the zero-based page index is
							// shifted by 1.
							kid.setPlaceInPage( tk.pageIndexNumber+1 );
							app.addKid(kid);
						}
					}
				}
			}
			
			parentFillPage.token.SetPdfFieldAction( app, Token.action_string, writer );

			// Each name in m_CO_Names equal to this field's name gets the parent's indirect
			// reference in the same slot of m_CO_Refs; duplicate names all receive the same
			// reference.
			if( parentFillPage.cntCO > 0 )
			{
				for( int n=0; n<parentFillPage.cntCO; n++ )
				if( parentFillPage.m_CO_Names[n].compareTo( Token.form_name )==0 )
					parentFillPage.m_CO_Refs[n]=app.getIndirectReference();
			}
			

			// The parent goes onto the token's page, converted to the stamper's one-based
			// numbering, and carries its kids with it.
			stamp.addAnnotation(app, Token.pageIndexNumber+1);

			return "1";

		}
		catch( Exception e)
		{ 
		  // Exceptions are reported as a returned string rather than thrown; "1" means success.
		  return "Error Message:"+ e.getMessage();
		}
	}

    public PdfFormField Get_Kid_Text_Field(PdfWriter writer, JavaText Token)
    {
    	try {
    		int pg = Token.pageIndexNumber;

    		// Page offsets turn page-relative token coordinates into absolute ones, e.g. y1 of 100
    		// with an offset of 20 becomes 120.
    		float current_pax = parentFillPage.m_page_ax[pg]; 
    		float current_pay = parentFillPage.m_page_ay[pg];
    		int current_rot = parentFillPage.m_page_rotate[pg];
    		
    		float x1 = Token.x1 + current_pax;
    		float y1 = Token.y1 + current_pay;
    		float x2 = Token.x2 + current_pax;
    		float y2 = Token.y2 + current_pay;
    		
    		// The widget gets no name of its own because the parent carries it; y2 is the lower
    		// edge and y1 the upper edge.
    		TextField app = new TextField(writer, new Rectangle(x1,y2,x2,y1), null );
    		    		
    		// Password widgets draw one asterisk per character, e.g. "abc" appears as "***".
    		if( Token.form_op_password == 0 )
    			app.setText( Token.textString );
    		else
    		{
    			String sText ="";
    			for( int n=0; n<Token.textString.length(); n++)
    				sText += '*';
    			
    			app.setText(sText);
    		}

    		BaseFont fnt = parentFillPage.token.GetAdobeFormFont(Token,parentFillPage);
    		if( fnt != null )
    			app.setFont( fnt );
    		
    		app.setFontSize( Token.fontSize );
	    	app.setTextColor( Token.color );
    		
    		// 1 centres, 2 right-aligns, and any other value aligns left.
    		if( Token.textAlign == 1 )
    			app.setAlignment( Element.ALIGN_CENTER );
    		else if( Token.textAlign == 2 )
    			app.setAlignment( Element.ALIGN_RIGHT );
    		else 
    			app.setAlignment( Element.ALIGN_LEFT );

    		// Token and page rotation are summed and wrapped once, e.g. 90 + 270 = 360 becomes 0.
    		int rot = (int)(Token.rotate_deg + current_rot);
    		if( rot >= 360 )rot -= 360;
    		
    		app.setRotation( rot );
			
 	    	// Values other than 0 to 3 keep the library's default visibility.
 	    	if( Token.form_visible == 0 )
    			app.setVisibility( TextField.VISIBLE );
    		else if( Token.form_visible == 1 )
    			app.setVisibility( TextField.HIDDEN );
    		else if( Token.form_visible == 2 )
    			app.setVisibility( TextField.VISIBLE_BUT_DOES_NOT_PRINT );
    		else if( Token.form_visible == 3 )
    			app.setVisibility( TextField.HIDDEN_BUT_PRINTABLE );
	    	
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
   	        
    		// Reached only when no exception occurred above; on failure null is returned and the
    		// entry stays unused.
    		Token.form_used_flag = 1;
    		
    		// getTextField builds the widget and its appearance from every setting above, so it
    		// must be called last.
    		return app.getTextField();
   	
    	}
    	catch( Exception e)
    	{ return null;
    	}

    }


    public String Add_Single_Text_Field(PdfStamper stamp, JavaText Token)
    {

    	try {
    		// The box, rotation and page handling match Get_Kid_Text_Field, but this path builds
    		// one field that is also its own widget.
    		int pg = Token.pageIndexNumber;

    		float current_pax = parentFillPage.m_page_ax[pg]; 
    		float current_pay = parentFillPage.m_page_ay[pg];
    		int current_rot = parentFillPage.m_page_rotate[pg];
    		
    		float x1 = Token.x1 + current_pax;
    		float y1 = Token.y1 + current_pay;
    		float x2 = Token.x2 + current_pax;
    		float y2 = Token.y2 + current_pay;
    		
    		PdfWriter writer = stamp.getWriter();
    		
    		// Passing the name here makes the library produce one field that is also its widget,
    		// so no parent is needed.
    		TextField app = new TextField(writer, new Rectangle(x1,y2,x2,y1), Token.form_name);
    		
    		app.setDefaultText(Token.form_default_value);
    		    		
    		if( Token.form_op_password == 0 )
    			app.setText( Token.textString );
    		else
    		{
    			String sText ="";
    			for( int n=0; n<Token.textString.length(); n++)
    				sText += '*';
    			
    			app.setText(sText);
    		}

    		BaseFont fnt = parentFillPage.token.GetAdobeFormFont(Token,parentFillPage);
    		if( fnt != null )
    			app.setFont( fnt );
    		
    		app.setFontSize( Token.fontSize );
	    	app.setTextColor( Token.color );
    		
    		if( Token.textAlign == 1 )
    			app.setAlignment( Element.ALIGN_CENTER );
    		else if( Token.textAlign == 2 )
    			app.setAlignment( Element.ALIGN_RIGHT );
    		else 
    			app.setAlignment( Element.ALIGN_LEFT );

    		int rot = (int)(Token.rotate_deg + current_rot);
    		if( rot >= 360 )rot -= 360;
    		
    		app.setRotation( rot );
			
    	    // A maximum of 0 or less sets no length limit.
    	    if( Token.form_maxlen > 0 )
    	    	app.setMaxCharacterLength( Token.form_maxlen  );
			
    	    if( Token.form_visible == 0 )
    			app.setVisibility( TextField.VISIBLE );
    		else if( Token.form_visible == 1 )
    			app.setVisibility( TextField.HIDDEN );
    		else if( Token.form_visible == 2 )
    			app.setVisibility( TextField.VISIBLE_BUT_DOES_NOT_PRINT );
    		else if( Token.form_visible == 3 )
    			app.setVisibility( TextField.HIDDEN_BUT_PRINTABLE );
	    	
    	    // Unlike the parent-and-kids path, these flags, including multiline and password, go
    	    // to the TextField so its appearance follows them.
    	    int flag=0;
    	    
    	    if( Token.form_text_multi == 1 )
    	    	flag |= PdfFormField.FF_MULTILINE;
    	    
     		if( Token.form_op_readonly == 1 )
    			flag |= PdfFormField.FF_READ_ONLY;

     		if( Token.form_op_required == 1 )
    			 flag |= PdfFormField.FF_REQUIRED;
    			
    		if( Token.form_op_scrolllongtext == 1 )
    			flag |= PdfFormField.FF_DONOTSCROLL;

    		if( Token.form_op_nospellcheck == 1  )
    			flag |= PdfFormField.FF_DONOTSPELLCHECK;
    		
    		if( Token.form_op_password == 1 )
    			flag |= PdfFormField.FF_PASSWORD;
    		
    		if( Token.form_op_fileselect == 1 )
    			flag |= PdfFormField.FF_FILESELECT;

    		app.setOptions(flag);
    		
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
   	        
    		// The tooltip, the password value and the action all need the built PdfFormField, so
    		// they come after getTextField.
    		PdfFormField field = app.getTextField();

    		if( Token.form_tooltip.length() > 0 )
    			field.put( PdfName.TU, new PdfString(Token.form_tooltip) );

    		// For password fields the stored value is the real text written as a PDF name, while
    		// the appearance shows the asterisks set above.
    		if( Token.form_op_password != 0 )
    			field.setValueAsName(Token.textString);

    		parentFillPage.token.SetPdfFieldAction( field, Token.action_string, writer );

			// Every matching name in m_CO_Names gets this field's indirect reference in the same
			// slot of m_CO_Refs.
			if( parentFillPage.cntCO > 0 )
			{
				for( int n=0; n<parentFillPage.cntCO; n++ )
				if( parentFillPage.m_CO_Names[n].compareTo( Token.form_name )==0 )
						parentFillPage.m_CO_Refs[n]=field.getIndirectReference();
			}

    		// The merged field goes onto the token's page, one-based for the stamper.
    		stamp.addAnnotation(field, Token.pageIndexNumber+1);
 
    		return "1";
    	}
    	catch( Exception e)
    	{ 
    	  return "Error Message:"+ e.getMessage();
    	}

    }


}
