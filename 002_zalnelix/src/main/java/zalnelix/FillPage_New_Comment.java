/*
 * Turns one JavaText record into a PDF annotation on the page of a PdfStamper. Add_Comment picks a
 * builder from textType, and each builder shifts the record's corners by the page offsets held in
 * parentFillPage before it builds the annotation rectangle. The builders share a pattern: they add
 * the annotation at pageIndexNumber+1, because the stamper counts pages from 1. Each builder
 * returns "1" when it succeeds, or "Error Message:" plus the exception text when any step throws.
 * Optional fields such as title, subject, colour, opacity and border are applied only when the
 * record carries them.
 */
package zalnelix;

public class FillPage_New_Comment {
	
	/**
	 * Source of the per-page offset arrays m_page_ax, m_page_ay and m_page_rotate, and of the
	 * shared token parser; every builder reads it.
	 */
	FillPage parentFillPage;
	/**
	 * Leaves parentFillPage null, so each builder's first array read throws and comes back as an
	 * error string; use the one-argument form before adding comments.
	 */
	public FillPage_New_Comment() {
	}
	public FillPage_New_Comment(FillPage DrawPage) {
		parentFillPage = DrawPage;
	}
	
	/**
	 * Dispatches on textType 7 to 14, one builder per value; any other type adds nothing and still
	 * returns "1", so the caller can't tell it apart from success.
	 */
	public String Add_Comment(com.lowagie.text.pdf.PdfStamper stamp, JavaText javaText)
	{
		if (javaText.textType==7)
			return Add_Comment_TextBox(stamp,javaText);
		if (javaText.textType==8)
			return Add_Comment_StickyNote(stamp,javaText);
		if (javaText.textType==9)
			return Add_Comment_PopUp(stamp,javaText);
		if (javaText.textType==10)
			return Add_Comment_FileAttach(stamp,javaText);
		if (javaText.textType==11)
			return Add_Comment_PlayVideo(stamp,javaText);
		if (javaText.textType==12)
			return Add_Comment_LineArrow(stamp,javaText);
		if (javaText.textType==13)
			return Add_Comment_RectCirc(stamp,javaText);
		if (javaText.textType==14)
			return Add_Comment_Pencil(stamp,javaText);
		return "1";
	}

	public String Add_Comment_TextBox(com.lowagie.text.pdf.PdfStamper stamp, JavaText javaText)
	{
		try
		{
			//Ax, Ay Matrix
			int pageIndex = javaText.pageIndexNumber;
			// pageIndexNumber is 0-based and indexes the parent's arrays directly; an index past
			// their length throws and is reported through the catch.
			float ax = parentFillPage.m_page_ax[pageIndex];
			float ay = parentFillPage.m_page_ay[pageIndex];
			int rotateDegree = parentFillPage.m_page_rotate[pageIndex];
			//java XY ==> pdf XY
			float x1 = javaText.x1+ax;
			float y1 = javaText.y1+ay;
			float x2 = javaText.x2+ax;
			float y2 = javaText.y2+ay;
			
			//Apply PDF XY from Text XY and Matrix
			com.lowagie.text.pdf.PdfWriter writer = stamp.getWriter();
			// The over-content is handed to createFreeText as the default appearance, so the fill
			// colour set on it next is the colour that appearance picks up.
			com.lowagie.text.pdf.PdfContentByte cb = stamp.getOverContent(javaText.pageIndexNumber+1);
			if (javaText.color_border!=null)
			{
				cb.setColorFill(javaText.color_border);
			}
			//create comment...
			com.lowagie.text.pdf.PdfAnnotation af;
			//do Invert y...
			af = com.lowagie.text.pdf.PdfAnnotation.createFreeText(writer, 
				new com.lowagie.text.Rectangle (x1, y2, x2, y1),
				javaText.textString, cb);
			if (javaText.color_white_out!=null)
			{
				af.setColor(javaText.color_white_out);
			}
			// A null form_name or form_tooltip throws here rather than being skipped, and the
			// whole comment is reported as an error.
			if (javaText.form_name.length()>0)
			{
				af.setTitle(javaText.form_name);
			}
			if (javaText.form_tooltip.length()>0)
			{
				// The subject is written as a UnicodeBig PdfString so that text outside Latin-1
				// survives.
				af.put(new com.lowagie.text.pdf.PdfName("Subj"), new com.lowagie.text.pdf.PdfString(javaText.form_tooltip,"UnicodeBig"));
			}
			
			
			// rotate_deg on the caller's record is overwritten here, and it stays overwritten
			// after the method returns.
			javaText.rotate_deg=0;
			if (javaText.arrow_style_begin==1)
			{
				javaText.rotate_deg=90;
			} else 
			if (javaText.arrow_style_begin==2)
			{
				javaText.rotate_deg=180;
			} else
			if (javaText.arrow_style_begin==3)
			{
				javaText.rotate_deg=270;
			}

			// The text rotation is added to the page rotation and wrapped once. Example:
			// arrow_style_begin 3 gives 270, and a page rotation of 180 makes 450, which wraps to
			// 90.
			int rotate = (int)(javaText.rotate_deg+rotateDegree);
			if (rotate>=360) rotate-=360;

			// A total of 0 leaves the annotation with no rotate entry.
			if (rotate>0)
				af.setRotate(rotate);

			// Read-only here means the flags are replaced with the print flag alone.
			if (javaText.form_op_readonly==1)
				af.setFlags(com.lowagie.text.pdf.PdfAnnotation.FLAGS_PRINT);
			// CA is the annotation's constant opacity, taken directly from color_hightlight_trans.
			af.put(new com.lowagie.text.pdf.PdfName("CA"), new com.lowagie.text.pdf.PdfNumber(javaText.color_hightlight_trans));

			com.lowagie.text.pdf.PdfBorderDictionary bd = null;
			// A zero border size is checked first, so a zero-width solid border wins whatever
			// border_style says. Any non-zero style gives a dash made of x_Margin1 on and
			// x_Margin2 off.
			if (javaText.border_size==0.0f)
			{
				bd = new com.lowagie.text.pdf.PdfBorderDictionary(0.0f, com.lowagie.text.pdf.PdfBorderDictionary.STYLE_SOLID);
				af.setBorderStyle (bd);
				
			}else
			if ((javaText.border_style==0))
			{
				bd = new com.lowagie.text.pdf.PdfBorderDictionary(javaText.border_size, com.lowagie.text.pdf.PdfBorderDictionary.STYLE_SOLID);
				af.setBorderStyle (bd);
				
			} else {
				bd = new com.lowagie.text.pdf.PdfBorderDictionary(javaText.border_size, com.lowagie.text.pdf.PdfBorderDictionary.STYLE_DASHED,
						new com.lowagie.text.pdf.PdfDashPattern (javaText.x_Margin1, javaText.x_Margin2));
				af.setBorderStyle (bd);
			}
			

			
			stamp.addAnnotation(af, javaText.pageIndexNumber+1);
			
			return "1";
		}
		catch (Exception e) {
			return "Error Message:"+e.getMessage();
		}
	}
	
	public String Add_Comment_StickyNote(com.lowagie.text.pdf.PdfStamper stamp, JavaText javaText)
	{
		try
		{
			//Ax, Ay Matrix
			int pageIndex = javaText.pageIndexNumber;
			float ax = parentFillPage.m_page_ax[pageIndex];
			float ay = parentFillPage.m_page_ay[pageIndex];
			//java XY ==> pdf XY
			float x1 = javaText.x1+ax;
			float y1 = javaText.y1+ay;
			float x2 = javaText.x2+ax;
			float y2 = javaText.y2+ay;
			
			//Apply PDF XY from Text XY and Matrix
			com.lowagie.text.pdf.PdfWriter writer = stamp.getWriter();
			stamp.getOverContent(javaText.pageIndexNumber+1);
			// The note opens on load unless form_op_readonly is 0.
			boolean initialOpen = true;
			if (javaText.form_op_readonly==0) //以弹层打开
				initialOpen=false;
			String iconName = "Note";
			// border_style 0 to 8 selects the standard text-note icon, and any other value keeps
			// "Note".
			if (javaText.border_style==0)
				iconName = "Note";
			else
			if (javaText.border_style==1)
				iconName = "Comment";
			else
			if (javaText.border_style==2)
				iconName = "Key";
			else
			if (javaText.border_style==3)
				iconName = "Help";
			else
			if (javaText.border_style==4)
				iconName = "NewParagraph";
			else
			if (javaText.border_style==5)
				iconName = "Paragraph";
			else
			if (javaText.border_style==6)
				iconName = "Insert";
			else
			if (javaText.border_style==7)
				iconName = "Cross";
			else
			if (javaText.border_style==8)
				iconName = "Circle";
			
			//create ...
			com.lowagie.text.pdf.PdfAnnotation af;
			// createText takes form_name as the title and textString as the contents.
			af = com.lowagie.text.pdf.PdfAnnotation.createText(writer,
				new com.lowagie.text.Rectangle (x1, y2, x2, y1), 
				javaText.form_name,
				javaText.textString,
				initialOpen, iconName);
			if (javaText.form_tooltip.length()>0)
			{
				af.put(new com.lowagie.text.pdf.PdfName("Subj"), new com.lowagie.text.pdf.PdfString(javaText.form_tooltip,"UnicodeBig"));
			}
			
			if (javaText.color_border!=null)
				af.setColor(javaText.color_border);
			af.put(new com.lowagie.text.pdf.PdfName("CA"), new com.lowagie.text.pdf.PdfNumber(javaText.color_hightlight_trans));
			stamp.addAnnotation(af, javaText.pageIndexNumber+1);
			
			return "1";
		}
		catch (Exception e) {
			return "Error Message:"+e.getMessage();
		}
	}
	
 	
	public String Add_Comment_PopUp(com.lowagie.text.pdf.PdfStamper stamp, JavaText javaText)
	{
		try
		{
			//Ax, Ay Matrix
			int pageIndex = javaText.pageIndexNumber;
			float ax = parentFillPage.m_page_ax[pageIndex];
			float ay = parentFillPage.m_page_ay[pageIndex];
			//java XY ==> pdf XY
			float x1 = javaText.x1+ax;
			float y1 = javaText.y1+ay;
			float x2 = javaText.x2+ax;
			float y2 = javaText.y2+ay;
			
			//Apply PDF XY from Text XY and Matrix
			com.lowagie.text.pdf.PdfWriter writer = stamp.getWriter();
			stamp.getOverContent(javaText.pageIndexNumber+1);
			//create ...
			com.lowagie.text.pdf.PdfAnnotation af;
			// The popup is always created open, whatever form_op_readonly holds.
			af = com.lowagie.text.pdf.PdfAnnotation.createPopup(writer,
				new com.lowagie.text.Rectangle (x1, y2, x2, y1), 
				javaText.textString, true);
			
			if (javaText.form_name.length()>0)
			{
				af.setTitle(javaText.form_name);
			}
			if (javaText.form_tooltip.length()>0)
			{
				af.put(new com.lowagie.text.pdf.PdfName("Subj"), new com.lowagie.text.pdf.PdfString(javaText.form_tooltip,"UnicodeBig"));
			}
			if (javaText.color_border!=null)
				af.setColor(javaText.color_border);
			stamp.addAnnotation(af, javaText.pageIndexNumber+1);
			
			return "1";
		}
		catch (Exception e) {
			return "Error Message:"+e.getMessage();
		}
	}
	public String Add_Comment_FileAttach(com.lowagie.text.pdf.PdfStamper stamp, JavaText javaText)
	{
		try
		{
			//Ax, Ay Matrix
			int pageIndex = javaText.pageIndexNumber;
			float ax = parentFillPage.m_page_ax[pageIndex];
			float ay = parentFillPage.m_page_ay[pageIndex];
			//java XY ==> pdf XY
			float x1 = javaText.x1+ax;
			float y1 = javaText.y1+ay;
			float x2 = javaText.x2+ax;
			float y2 = javaText.y2+ay;
			
			//textString holds file path, display name and comment as columns
			parentFillPage.token.posColumn=0;
			String filePathName = parentFillPage.token.Token_Column(javaText.textString);
			String displayName = parentFillPage.token.Token_Column(javaText.textString);
			String commentString = parentFillPage.token.Token_Column(javaText.textString);

			// Each column is passed through Process_Int_to_Unicode before use, in the same order
			// for all three.
			filePathName = parentFillPage.token.Process_Int_to_Unicode(filePathName);
			displayName = parentFillPage.token.Process_Int_to_Unicode(displayName);
			commentString = parentFillPage.token.Process_Int_to_Unicode(commentString);
			
			//Apply PDF XY from Text XY and Matrix
			com.lowagie.text.pdf.PdfWriter writer = stamp.getWriter();
			//create ...
			com.lowagie.text.pdf.PdfAnnotation af;
			// No byte array is passed, so the attachment's content is loaded from filePathName and
			// displayName is the name shown for it. A missing file throws and becomes the error
			// string.
			af = com.lowagie.text.pdf.PdfAnnotation.createFileAttachment(writer,
				new com.lowagie.text.Rectangle (x1, y2, x2, y1), 
				commentString, //comments...
					null,
					filePathName,
					displayName
				);
			
			if (javaText.form_name.length()>0)
			{
				af.setTitle(javaText.form_name);
			}
			if (javaText.form_tooltip.length()>0)
			{
				af.put(new com.lowagie.text.pdf.PdfName("Subj"), new com.lowagie.text.pdf.PdfString(javaText.form_tooltip,"UnicodeBig"));
			}
			if (javaText.color_border!=null)
				af.setColor(javaText.color_border);
			// border_style 1 to 3 chooses the Graph, PushPin or Tag icon, and anything else keeps
			// Paperclip.
			String eleName = "Paperclip";
			if (javaText.border_style==1)
				eleName="Graph";
			else
			if (javaText.border_style==2)
				eleName="PushPin";
			else
			if (javaText.border_style==3)
				eleName="Tag";
			af.put(new com.lowagie.text.pdf.PdfName("Name"), new com.lowagie.text.pdf.PdfName(eleName));
			af.put(new com.lowagie.text.pdf.PdfName("CA"), new com.lowagie.text.pdf.PdfNumber(javaText.color_hightlight_trans));
			// The page is set on the annotation before it is added to that same 1-based page.
			af.setPage(javaText.pageIndexNumber+1);
			
			stamp.addAnnotation(af, javaText.pageIndexNumber+1);	
			return "1";
		}
		catch (Exception e) {
			return "Error Message:"+e.getMessage();
		}
	}
	public String Add_Comment_PlayVideo(com.lowagie.text.pdf.PdfStamper stamp, JavaText javaText)
	{
		try
		{
			//Ax, Ay Matrix
			int pageIndex = javaText.pageIndexNumber;
			float ax = parentFillPage.m_page_ax[pageIndex];
			float ay = parentFillPage.m_page_ay[pageIndex];
			//java XY ==> pdf XY
			float x1 = javaText.x1+ax;
			float y1 = javaText.y1+ay;
			float x2 = javaText.x2+ax;
			float y2 = javaText.y2+ay;
			
			//Apply PDF XY from Text XY and Matrix
			com.lowagie.text.pdf.PdfWriter writer = stamp.getWriter();
			com.lowagie.text.pdf.PdfContentByte cb = stamp.getOverContent(javaText.pageIndexNumber+1);
			boolean initialOpen = true;
			if (javaText.form_op_readonly==0) //以弹层打开
				initialOpen=false;
			
			com.lowagie.text.pdf.PdfFileSpecification fs = null;
			// textString must have a five-character key, one separator character, then the path or
			// address. Example: "FILE0|clip.avi" gives key "FILE0" and fileOrUrl "clip.avi". A
			// string shorter than six characters throws and is reported as an error.
			String key = javaText.textString.substring(0, 5); //URL00, FILE0, FILE1
			String fileOrUrl = javaText.textString.substring(6);
			// The key is compared without regard to case. URL00 makes a URL reference, FILE0
			// refers to an outside file, and FILE1 embeds the file under the form_name name.
			if (key.compareToIgnoreCase("URL00")==0)
				fs = com.lowagie.text.pdf.PdfFileSpecification.url(writer, fileOrUrl);
			else
			if (key.compareToIgnoreCase("FILE0")==0)
				fs = com.lowagie.text.pdf.PdfFileSpecification.fileExtern(writer, fileOrUrl);
			else
			if (key.compareToIgnoreCase("FILE1")==0)
				fs = com.lowagie.text.pdf.PdfFileSpecification.fileEmbedded(writer, fileOrUrl, javaText.form_name, null);
			// When no key matches, fs stays null and no screen annotation is added, but the frame
			// below can still be drawn.
			if (fs!=null)
			{
				com.lowagie.text.pdf.PdfAnnotation af;
				//create ...
				af = com.lowagie.text.pdf.PdfAnnotation.createScreen(writer,
					new com.lowagie.text.Rectangle (x1, y2, x2, y1), 
					javaText.form_name, //title
						fs,
						javaText.form_tooltip,
						initialOpen
					);
				// The page is set on the screen annotation before it is added to the same page.
				af.setPage(javaText.pageIndexNumber+1);
				stamp.addAnnotation(af, javaText.pageIndexNumber+1);
			}
			//draw a frame around the screen area
			if (javaText.border_size>0)
			{
				// The frame is stroked straight into the page content, not added as an annotation,
				// so it stays after the annotation is removed.
				cb.setLineWidth(javaText.border_size);
				if ((javaText.border_style==0))
				{
					// A solid style clears any dash left on the shared over-content by earlier
					// drawing.
					cb.setLineDash(0.0f);
					cb.setLineCap(0);
				} else {
					cb.setLineDash(javaText.x_Margin1, javaText.x_Margin2, 0.0f);
					cb.setLineCap(0);
				}
				if (javaText.color_border!=null)
					cb.setColorStroke(javaText.color_border);
				
				// The width is x2-x1 and the height is y1-y2, from the lower corner (x1, y2).
				// Example: x1=100, x2=300, y1=500 and y2=400 give a 200 by 100 box at (100, 400).
				cb.rectangle (x1, y2, x2-x1, y1-y2);
				cb.stroke();
			}
			
			return "1";
		}
		catch (Exception e) {
			return "Error Message:"+e.getMessage();
		}
	}

	public String Add_Comment_LineArrow(com.lowagie.text.pdf.PdfStamper stamp, JavaText javaText)
	{
		try
		{
			//Ax, Ay Matrix
			int pageIndex = javaText.pageIndexNumber;
			float ax = parentFillPage.m_page_ax[pageIndex];
			float ay = parentFillPage.m_page_ay[pageIndex];
			int rotateDegree = parentFillPage.m_page_rotate[pageIndex];
			//java XY ==> pdf XY
			float x1 = javaText.x1+ax;
			float y1 = javaText.y1+ay;
			float x2 = javaText.x2+ax;
			float y2 = javaText.y2+ay;
			
			//Apply PDF XY from Text XY and Matrix
			com.lowagie.text.pdf.PdfWriter writer = stamp.getWriter();
			stamp.getOverContent(javaText.pageIndexNumber+1);
			//create ...
			com.lowagie.text.pdf.PdfAnnotation af;
			// The bounding rectangle uses the inverted y order, but the line itself runs from (x1,
			// y1) to (x2, y2) as given.
			af = com.lowagie.text.pdf.PdfAnnotation.createLine (writer,
				new com.lowagie.text.Rectangle (x1, y2, x2, y1), 
				javaText.textString, x1, y1, x2, y2);
			
			if (javaText.color_border!=null)
				af.setColor(javaText.color_border);
			if (javaText.form_name.length()>0)
			{
				af.setTitle(javaText.form_name);
			}
			if (javaText.form_tooltip.length()>0)
			{
				af.put(new com.lowagie.text.pdf.PdfName("Subj"), new com.lowagie.text.pdf.PdfString(javaText.form_tooltip,"UnicodeBig"));
			}
			if (javaText.form_op_readonly==1)
				af.setFlags(com.lowagie.text.pdf.PdfAnnotation.FLAGS_PRINT);
			af.put(new com.lowagie.text.pdf.PdfName("CA"), new com.lowagie.text.pdf.PdfNumber(javaText.color_hightlight_trans));

			com.lowagie.text.pdf.PdfBorderDictionary bd = null;
			if ((javaText.border_style==0))
			{
				bd = new com.lowagie.text.pdf.PdfBorderDictionary(javaText.border_size, com.lowagie.text.pdf.PdfBorderDictionary.STYLE_SOLID);
				af.setBorderStyle(bd);
			} else {
				bd = new com.lowagie.text.pdf.PdfBorderDictionary(javaText.border_size, com.lowagie.text.pdf.PdfBorderDictionary.STYLE_DASHED,
						new com.lowagie.text.pdf.PdfDashPattern (javaText.x_Margin1, javaText.x_Margin2));
				af.setBorderStyle (bd);
			}
			
			// form_visible 1 asks viewers to show the caption text on the line.
			if (javaText.form_visible==1)
			{
				com.lowagie.text.pdf.PdfBoolean bl = new com.lowagie.text.pdf.PdfBoolean(true);
				af.put(new com.lowagie.text.pdf.PdfName ("Cap"), bl);
			}
			
			// LL is written for any non-zero value, including negative ones, while LLE is written
			// only when it is positive.
			if (javaText.y_Margin1!=0)
			{
				com.lowagie.text.pdf.PdfNumber num = new com.lowagie.text.pdf.PdfNumber(javaText.y_Margin1);
				af.put(new com.lowagie.text.pdf.PdfName ("LL"), num);
			}
			if (javaText.y_Margin2>0)
			{
				com.lowagie.text.pdf.PdfNumber num = new com.lowagie.text.pdf.PdfNumber(javaText.y_Margin2);
				af.put(new com.lowagie.text.pdf.PdfName ("LLE"), num);
			}
			
			// Both ends index the ten-entry list, so each arrow style must be 0 to 9; other values
			// throw and become an error. When one end is set, the other is still written, and 0
			// gives "None".
			if (javaText.arrow_style_begin>0 || javaText.arrow_style_end>0)
			{
				String lineEndings[] = new String[] {"None" , "OpenArrow" , "ClosedArrow" , "Square" , "Circle" , "Diamond" , "Butt" , "ROpenArrow" , "RClosedArrow" , "Slash"};
				com.lowagie.text.pdf.PdfArray arr = new com.lowagie.text.pdf.PdfArray();
				arr.add(new com.lowagie.text.pdf.PdfName(lineEndings[javaText.arrow_style_begin]));
				arr.add(new com.lowagie.text.pdf.PdfName(lineEndings[javaText.arrow_style_end]));
				af.put(new com.lowagie.text.pdf.PdfName ("LE"), arr);
			}
			
			if (javaText.color_white_out!=null)
			{
				// The components start at 0. getColorComponents then fills all three from the
				// colour's own colour space, and they are written as the interior colour IC.
				float cc[] = new float[3];
				cc[0]=0; cc[1]=0; cc[2]=0;
				javaText.color_white_out.getColorComponents(cc);
				af.put(new com.lowagie.text.pdf.PdfName ("IC"), new com.lowagie.text.pdf.PdfArray(cc));
			}
			
			stamp.addAnnotation(af, javaText.pageIndexNumber+1);
			
			return "1";
		}
		catch (Exception e) {
			return "Error Message:"+e.getMessage();
		}
	}
	public String Add_Comment_RectCirc(com.lowagie.text.pdf.PdfStamper stamp, JavaText javaText)
	{
		try
		{
			//Ax, Ay Matrix
			int pageIndex = javaText.pageIndexNumber;
			float ax = parentFillPage.m_page_ax[pageIndex];
			float ay = parentFillPage.m_page_ay[pageIndex];
			int rotateDegree = parentFillPage.m_page_rotate[pageIndex];
			//java XY ==> pdf XY
			float x1 = javaText.x1+ax;
			float y1 = javaText.y1+ay;
			float x2 = javaText.x2+ax;
			float y2 = javaText.y2+ay;
			
			//Apply PDF XY from Text XY and Matrix
			com.lowagie.text.pdf.PdfWriter writer = stamp.getWriter();
			//create ...
			com.lowagie.text.pdf.PdfAnnotation af;
			// form_visible 1 selects a circle, and any other value selects a square.
			boolean square = true;
			if (javaText.form_visible==1)
				square=false; //circle
			af = com.lowagie.text.pdf.PdfAnnotation.createSquareCircle(writer,
				new com.lowagie.text.Rectangle (x1, y2, x2, y1), 
				javaText.textString, square);
			if (javaText.color_border!=null)
				af.setColor(javaText.color_border);
			//interior color
			if (javaText.color_white_out!=null)
			{
				float cc[] = new float[3];
				cc[0]=0; cc[1]=0; cc[2]=0;
				javaText.color_white_out.getColorComponents(cc);
				af.put(new com.lowagie.text.pdf.PdfName ("IC"), new com.lowagie.text.pdf.PdfArray(cc));
			}
			if (javaText.form_name.length()>0)
			{
				af.setTitle(javaText.form_name);
			}
			if (javaText.form_tooltip.length()>0)
			{
				af.put(new com.lowagie.text.pdf.PdfName("Subj"), new com.lowagie.text.pdf.PdfString(javaText.form_tooltip,"UnicodeBig"));
			}
			if (javaText.form_op_readonly==1)
				af.setFlags(com.lowagie.text.pdf.PdfAnnotation.FLAGS_PRINT);
			af.put(new com.lowagie.text.pdf.PdfName("CA"), new com.lowagie.text.pdf.PdfNumber(javaText.color_hightlight_trans));

			com.lowagie.text.pdf.PdfBorderDictionary bd = null;
			if ((javaText.border_style==0))
			{
				bd = new com.lowagie.text.pdf.PdfBorderDictionary(javaText.border_size, com.lowagie.text.pdf.PdfBorderDictionary.STYLE_SOLID);
				af.setBorderStyle(bd);
			} else {
				bd = new com.lowagie.text.pdf.PdfBorderDictionary(javaText.border_size, com.lowagie.text.pdf.PdfBorderDictionary.STYLE_DASHED,
						new com.lowagie.text.pdf.PdfDashPattern (javaText.x_Margin1, javaText.x_Margin2));
				af.setBorderStyle (bd);
			}
			stamp.addAnnotation(af, javaText.pageIndexNumber+1);
			
			return "1";
		}
		catch (Exception e) {
			return "Error Message:"+e.getMessage();
		}
	}
	public String Add_Comment_Pencil(com.lowagie.text.pdf.PdfStamper stamp, JavaText javaText)
	{
		try
		{
			//Ax, Ay Matrix
			int pageIndex = javaText.pageIndexNumber;
			float ax = parentFillPage.m_page_ax[pageIndex];
			float ay = parentFillPage.m_page_ay[pageIndex];
			int rotateDegree = parentFillPage.m_page_rotate[pageIndex];
			//java XY ==> pdf XY
			float x1 = javaText.x1+ax;
			float y1 = javaText.y1+ay;
			float x2 = javaText.x2+ax;
			float y2 = javaText.y2+ay;
			
			//Apply PDF XY from Text XY and Matrix
			com.lowagie.text.pdf.PdfWriter writer = stamp.getWriter();
			stamp.getOverContent(javaText.pageIndexNumber+1);
			//create ...
			com.lowagie.text.pdf.PdfAnnotation af;
			
			//a curve flag of -1 marks the last point of a stroke
			int cnt = javaText.curve_points_count;
			int cur_cnt = 0;
			// The first pass only counts stroke ends so the outer array can be sized. Example:
			// flags [0,0,-1,0,-1] give two strokes.
			for (int i=0;i<cnt;i++)
			{
				if (javaText.curve_flags[i]==-1)
				{
					cur_cnt++; //counting
				}
			}
			
			float InkLists[][] = new float[cur_cnt][];
			int cur_index = -1;
			int begin=0;
			int end=0;
			// The second pass copies each run from begin to the -1 flag, inclusive, as interleaved
			// x,y pairs. Example: with the flags above, stroke 0 gets points 0 to 2 (six floats)
			// and stroke 1 gets points 3 to 4 (four floats). Points after the last -1 are dropped.
			for (int i=0;i<cnt;i++)
			{
				if (javaText.curve_flags[i]==-1)
				{
					end=i; //get array-index range...
					cur_index++;
					InkLists[cur_index] = new float[(end-begin+1)*2];
					//copy...
					for (int j=0;j<end-begin+1;j++)
					{
						// Points are copied as stored, without the ax/ay offset that was applied
						// to the rectangle corners.
						InkLists[cur_index][j*2] = javaText.curve_points_X[begin+j];
						InkLists[cur_index][j*2+1] = javaText.curve_points_Y[begin+j];
					}
					begin=i+1;
					end=i+1;
				}
			}
			
			af = com.lowagie.text.pdf.PdfAnnotation.createInk(writer,
				new com.lowagie.text.Rectangle (x1, y2, x2, y1), 
				javaText.textString, InkLists);
			
			if (javaText.color_border!=null)
				af.setColor(javaText.color_border);
			if (javaText.form_name.length()>0)
			{
				af.setTitle(javaText.form_name);
			}
			if (javaText.form_tooltip.length()>0)
			{
				af.put(new com.lowagie.text.pdf.PdfName("Subj"), new com.lowagie.text.pdf.PdfString(javaText.form_tooltip,"UnicodeBig"));
			}
			if (javaText.form_op_readonly==1)
				af.setFlags(com.lowagie.text.pdf.PdfAnnotation.FLAGS_PRINT);
			// Unlike the other builders, opacity here is derived from color_trans. Example:
			// color_trans 0.25 gives CA 0.75.
			af.put(new com.lowagie.text.pdf.PdfName("CA"), new com.lowagie.text.pdf.PdfNumber(1.0f-javaText.color_trans));

			com.lowagie.text.pdf.PdfBorderDictionary bd = null;
			if ((javaText.border_style==0))
			{
				bd = new com.lowagie.text.pdf.PdfBorderDictionary(javaText.border_size, com.lowagie.text.pdf.PdfBorderDictionary.STYLE_SOLID);
				af.setBorderStyle(bd);
			} else {
				bd = new com.lowagie.text.pdf.PdfBorderDictionary(javaText.border_size, com.lowagie.text.pdf.PdfBorderDictionary.STYLE_DASHED,
						new com.lowagie.text.pdf.PdfDashPattern (javaText.x_Margin1, javaText.x_Margin2));
				af.setBorderStyle (bd);
			}
			
			stamp.addAnnotation(af, javaText.pageIndexNumber+1);
			
			return "1";
		}
		catch (Exception e) {
			return "Error Message:"+e.getMessage();
		}
	}	
}
