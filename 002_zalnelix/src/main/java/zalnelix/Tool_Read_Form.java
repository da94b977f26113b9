/*
 * Reads the AcroForm fields of a loaded PDF and turns each widget on a kept page into a
 * comma-separated text record, with the record count as the first line. GetFormData_for_MFC walks
 * every named field and reads its type and tooltip from the first merged widget. It passes each
 * text or choice widget to GetTextInformation and each button field to GetButtonInformation. Both
 * helpers report a widget box converted for the page rotation and shifted by the crop box. Records
 * collect in the shared m_output and m_output_cnt, so a second call on the same instance appends
 * to the same buffer and inserts another count line.
 */
package zalnelix;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfFormField;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfString;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class Tool_Read_Form
{
	public PdfReader reader = null;
	public AcroFields form = null;
	/**
	 * Indexed by page number minus one: a value below 1 marks a deleted page whose widgets are
	 * skipped, and only a value of exactly 1 advances the output page index.
	 */
	public int[] m_PageFlag;
	/**
	 * Page numbers above this bound are treated as deleted.
	 */
	public int m_totalPages;
	/**
	 * Holds the tooltip of the field currently being read; it is overwritten for every field.
	 */
	public String m_ToolTips = "";
	/**
	 * Counts the records appended to m_output; it decides where separating newlines go and becomes
	 * the leading count line.
	 */
	public int m_output_cnt = 0;
	public StringBuffer m_output = new StringBuffer();
	Tool_Token token = new Tool_Token();

	/**
	 * The form fields are taken from the reader at once, and page sizes, rotations and crop boxes
	 * are read from it later, so the reader must stay open while this object is used.
	 */
	public Tool_Read_Form(PdfReader pdfReader, int[] pageFlag, int totalPages)
	{
		reader = pdfReader;
		form = reader.getAcroFields();
		m_PageFlag = pageFlag;
		m_totalPages = totalPages;
	}
	//----------------------------------- Text, Combo -----------------------------------------
	public StringBuffer GetFormData_for_MFC()
	{
		try
		{
			// The fields come from a HashMap, so records appear in that map's iteration order, not
			// in page or tab order.
			HashMap fd = form.getFields();
			Iterator it = fd.keySet().iterator();
			while ( it.hasNext())
			{
				String name = (String)it.next();
				// Fields with an empty name produce no records.
				if( name.length() < 1){ continue;}
				String value = form.getField(name);
				AcroFields.Item field = (AcroFields.Item)fd.get(name);

				// The type is the FT name of the first merged widget without its leading slash,
				// upper-cased; for example /Tx becomes TX and /Btn becomes BTN.
				String type = ((PdfName)PdfReader.getPdfObject(field.getMerged(0).get(PdfName.FT))).toString();
				type = type.substring(1).toUpperCase();

				// TIPS INFORMATION
				PdfDictionary dic = field.getMerged(0);
				// The tooltip comes from TU on the first widget and is an empty string when TU is
				// absent; the same value is used for every widget of the field.
				PdfString ToolTips = (PdfString)PdfReader.getPdfObject( dic.get(PdfName.TU) );
				if( ToolTips != null)
				{ m_ToolTips = ToolTips.toUnicodeString();}
				else{ m_ToolTips = "";}
				m_ToolTips = token.Process_Unicode_to_Int(m_ToolTips);

				// TEXT, CHOICE INFORMATION
				if( type.equals("TX") || type.equals("CH") )
				{
					int fieldSize = field.size();
					for( int fieldIndex = 0; fieldIndex < fieldSize; fieldIndex++)
					{
						int pageNo = field.getPage(fieldIndex);
						// The bound check runs before the flag lookup, so the array index stays in
						// range for page numbers past m_totalPages.
						if( pageNo > m_totalPages || m_PageFlag[pageNo -1] < 1){ continue;} // This is deleted page.

						float pageWidth = reader.getPageSize(pageNo).getWidth();
						float pageHeight = reader.getPageSize(pageNo).getHeight();
						int rotatePage = reader.getPageRotation(pageNo);
						Rectangle cropBox = reader.getCropBox(pageNo);

						// Page Number
						int mfcPageIndex = -1;
						// The output page index counts the pages flagged exactly 1 up to and
						// including this page, minus one; for example, flags {1,0,1} and page 3
						// give index 1.
						for( int i = 0; i < pageNo; i++)
						{
							if( m_PageFlag[i] == 1){ mfcPageIndex++;}
						}  // for( int i = 0; i < pageNo; i++)

						// An empty result, returned on any exception or for a choice widget
						// without options, drops this widget.
						String tmpString = GetTextInformation(type, field.getMerged(fieldIndex), name, pageWidth, pageHeight, rotatePage, cropBox);
						if( tmpString.length() > 0)
						{
							m_output_cnt++;
							// Every record after the first is preceded by a newline.
							if(m_output_cnt > 1){ m_output.append("\n");}
							String nameCode = token.Process_Unicode_to_Int(name);
							String valueCode = token.Process_Unicode_to_Int(value);
							// Record layout: type, tab order, output page index, tooltip, encoded
							// name, the attribute string, and the encoded field value.
							m_output.append(""+type+","+field.getTabOrder(fieldIndex)+","+mfcPageIndex+","+m_ToolTips+","+nameCode+","+tmpString+","+valueCode+"\n");
						}
					}  // for( int fieldIndex = 0; fieldIndex < fieldSize; fieldIndex++)
				}  // if( type.equals("TX") || type.equals("CH") )=====================

				// BUTTON INFORMATION
				if( type.equals("BTN") )
				{
					// A null result (a push button or a field without widgets) adds nothing;
					// otherwise each kept widget gives one record.
					String[] tmp = GetButtonInformation(field,name,value,m_ToolTips);
					if( tmp != null)
					{
						for( int j = 0 ; j < tmp.length; j++)
						{ m_output_cnt++; if( m_output_cnt == 1){ m_output.append("");} else{ m_output.append("\n");} m_output.append(tmp[j]);}
					}
				}  // if( type.equals("BTN") )
			}  // while ( it.hasNext())
			// The count is inserted only after all records are built; on any exception the caller
			// gets an error text instead of this buffer.
			m_output.insert(0, ""+m_output_cnt+"\n");
			return m_output;
		}  // try
		catch( Exception e)
		{ return new StringBuffer("Error Message:" + e.getMessage()); }
	}  // public StringBuffer GetFormData_for_MFC()
	/**
	 * Returns the attributes of one text or choice widget, joined with commas in the order of the
	 * return statement, with the box as four numbers. It returns an empty string if any step
	 * throws or if a choice widget has no Opt array.
	 */
	public String GetTextInformation(String type, PdfDictionary merged, String fldName, float pageWidth, float pageHeight, int rotatePage, Rectangle cropBox)
	{
		try
		{
			String m_fontName = "";   // TX1: Font Name
			float m_fontSize = 0.0f;  // TX2: Font Size
			int m_rotation = 0;       // TX3: Rotation
			int m_multi_flag = 0;     // TX4: Multi Line
			int m_align_flag = 0;     // TX5: Align
			int m_max_len = 0;        // TX6: Max. Length
			int r_font = 0;           // TX7: Red True Color:Font Color:
			int g_font = 0;           // TX8: Green
			int b_font = 0;           // TX9: Blue
			// A value of -1 in all three background channels means no background color was found.
			int r_bg = -1;            // TX10: Red True Color:Background Color:
			int g_bg = -1;            // TX11: Green
			int b_bg = -1;            // TX12: Blue
			String m_box_string = ""; // TX13: Box Rect
			int m_read_only = 0;      // TX14: ReadOnly
			int m_combo_edit = 0;     // TX15: Combo Edit
			int m_List_Flag = 0;      // TX16: Combo List
			String m_combo_items = "";   // TX17: Combo Items
			String m_combo_exports = ""; // TX18: Combo Exports

			PdfString da = (PdfString)PdfReader.getPdfObject(merged.get(PdfName.DA));
			if( da != null)
			{
				// Of the split default-appearance parts, index 0 is used as the font name, index 1
				// as the size and index 2 as the color.
				Object dab[] = com.lowagie.text.pdf.AcroFields.splitDAelements(da.toUnicodeString());
				if( dab[1] != null) m_fontSize = ((Float)dab[1]).floatValue(); // 2-1:FontSize
				if( dab[2] != null) // 2-2:Color.toFont
				{
					Color fontColor = (Color)dab[2];
					if( fontColor != null)
					{
						r_font = fontColor.getRed();
						g_font = fontColor.getGreen();
						b_font = fontColor.getBlue();
					}
				}  // if( dab[2] != null)

				if( dab[0] != null) // 2-3 : Font Name
				{
					// The font name from DA is kept only when the widget's DR holds a Font entry;
					// otherwise the name stays empty and falls back to Arial.
					PdfDictionary font = (PdfDictionary) PdfReader.getPdfObject( merged.get(PdfName.DR));
					if( font != null)
					{
						font = (PdfDictionary) PdfReader.getPdfObject( font.get(PdfName.FONT));
						if( font != null){ m_fontName = (String)dab[0]; }
					}  // if( font != null)
				}  // if( dab[0] != null)
			}  // if( da != null)

			if( m_fontName.length() < 1){ m_fontName = "Arial";}
			m_fontName = token.Process_Unicode_to_Int(m_fontName);

			PdfDictionary mk = (PdfDictionary)PdfReader.getPdfObject(merged.get(PdfName.MK));
			if( mk != null)
			{
				// Background
				PdfArray ar = (PdfArray) PdfReader.getPdfObject( mk.get(PdfName.BG));
				// The background stays at -1 when this returns null.
				Color bgColor = Wang.getMKColor(ar);
				if( bgColor != null)
				{
					r_bg = bgColor.getRed();
					g_bg = bgColor.getGreen();
					b_bg = bgColor.getBlue();
				}
				// Rotation
				PdfNumber rot = (PdfNumber) PdfReader.getPdfObject(mk.get(PdfName.R));
				if( rot != null) m_rotation =rot.intValue();
			}  // if( mk != null)

			// With no Ff entry the flags are 0, so the multiline, read-only, combo and edit values
			// all come out as 0.
			int flags = 0;
			PdfNumber nfl = (PdfNumber) PdfReader.getPdfObject(merged.get(PdfName.FF));
			if( nfl != null){ flags = nfl.intValue(); }
			// MultiLine
			m_multi_flag = ((flags & PdfFormField.FF_MULTILINE) == 0) ? 0 : 1;

			// Only the center and right quadding values map to 1 and 2; left alignment, any other
			// value and a missing Q all give 0.
			nfl = (PdfNumber)PdfReader.getPdfObject(merged.get(PdfName.Q));
			if( nfl != null) // Align
			{
				if( nfl.intValue() == PdfFormField.Q_CENTER){ m_align_flag = 1;} // Center
				else if( nfl.intValue() == PdfFormField.Q_RIGHT){ m_align_flag = 2;}  // Right
			}  // if( nfl != null)  // Align

			// Max Length
			PdfNumber maxLen = (PdfNumber) com.lowagie.text.pdf.PdfReader.getPdfObject(merged.get(PdfName.MAXLEN));
			if( maxLen != null){ m_max_len = maxLen.intValue();}

			//Rectangle
			PdfArray rect = (PdfArray) com.lowagie.text.pdf.PdfReader.getPdfObject(merged.get(PdfName.RECT));
			// Normalizing orders the corners so that left <= right and bottom <= top, which the
			// rotation cases below rely on.
			Rectangle box = com.lowagie.text.pdf.PdfReader.getNormalizedRectangle(rect);

			// Change m_box because of rotation. 
			float x1 = 0.0f;
			float x2 = 0.0f;
			float y1 = 0.0f;
			float y2 = 0.0f;
			float dx = 0.0f;
			float dy = 0.0f;
			// Converts the box to coordinates with a top-left origin for the page as shown after
			// rotation, then subtracts the crop box corner in the same frame. For example, at
			// rotation 0 with page height 792, box bottom 700 and top 720, and crop top 792: y1 =
			// 72, y2 = 92 and dy = 0. A rotation other than 0, 90, 180 or 270 leaves all six
			// values at 0.
			if( rotatePage == 0)
			{ x1 = box.getLeft();     x2 = box.getRight();               y1 = (pageHeight-box.getTop());     y2 = (pageHeight-box.getBottom());
			                       dx = cropBox.getLeft();            dy = (pageHeight-cropBox.getTop());}
			else if( rotatePage == 90)
			{ x1 = box.getBottom();   x2 = box.getTop();                 y1 = box.getLeft();                 y2 = box.getRight();
			                       dx = cropBox.getBottom();          dy = (cropBox.getLeft());}
			else if( rotatePage == 180)
			{ x1 = pageWidth-box.getRight(); x2 = pageWidth-box.getLeft(); y1 = box.getBottom();              y2 = box.getTop();
			                       dx = pageWidth-cropBox.getRight(); dy = cropBox.getBottom();}
			else if( rotatePage == 270)
			{ x1 = (pageHeight-box.getTop());    x2 = (pageHeight-box.getBottom());y1 = pageWidth-box.getRight();       y2 = pageWidth-box.getLeft();
			                       dx = (pageHeight-cropBox.getTop());dy = pageWidth-cropBox.getRight();}

			x1 = x1 - dx; x2 = x2 - dx; y1 = y1 - dy; y2 = y2 - dy;
			m_box_string = ""+x1+","+y1+","+x2+","+y2;

			// The read-only flag comes from the merged Ff value, so it may be set on the parent
			// field.
			if((flags & PdfFormField.FF_READ_ONLY) != 0){ m_read_only = 1;}

			if( type.compareTo("CH") == 0)
			{
				PdfArray opt = (PdfArray)PdfReader.getPdfObject( merged.get(PdfName.OPT));
				// A choice widget without options yields an empty string, which makes the caller
				// skip it.
				if( opt == null){return "";} // Choice(=Combo)
				// The edit flag is recorded only for combo boxes; a choice without the combo flag
				// is reported as a list with the edit value 0.
				if((flags & PdfFormField.FF_COMBO) != 0)
				{
					m_List_Flag = 0;
					if((flags & PdfFormField.FF_EDIT) != 0){ m_combo_edit = 1;}
				}  // if((flags & FF_COMBO) != 0)
				else{ m_List_Flag = 1;} // List

				int arrsize = 0;
				if( opt != null)
				{
					ArrayList op = opt.getArrayList();
					String[] choices = new String[op.size()];
					String[] choicesExp = new String[op.size()];
					for (int k = 0; k < op.size(); ++k)
					{
						PdfObject obj = (PdfObject)op.get(k);
						// Each Opt entry is either a plain string, used as both display text and
						// export value, or an array whose element 0 is the export value and
						// element 1 is the display text.
						if (obj.isString())
						{
							choices[k] = choicesExp[k] = ((PdfString)obj).toUnicodeString();
						}
						else
						{
							ArrayList opar = ((PdfArray)obj).getArrayList();
							choicesExp[k] = ((PdfString)opar.get(0)).toUnicodeString();
							choices[k] = ((PdfString)opar.get(1)).toUnicodeString();
						}
					}  // for (int k = 0; k < op.size(); ++k)

					// Items are joined with newlines and no trailing newline; for example, options
					// A and B give "A\nB".
					for (int k = 0; k < choices.length; ++k)
					{
						m_combo_items = m_combo_items + choices[k];
						m_combo_exports = m_combo_exports + choicesExp[k];
						if( k < (choices.length -1))
						{
							m_combo_items  = m_combo_items +"\n";
							m_combo_exports= m_combo_exports +"\n";
						}
					}  // for (int k = 0; k < choices.length; ++k)
				}  // if( opt != null)
			}  // if (type.compareTo("CH") == 0)

			String items_code = token.Process_Unicode_to_Int(m_combo_items);
			String exports_code = token.Process_Unicode_to_Int(m_combo_exports);
			// The list flag comes before the combo edit flag in this output.
			return ""+m_fontName+","+m_fontSize+","+m_rotation+","+m_multi_flag+","+m_align_flag+","+m_max_len+","
				+r_font+","+g_font+","+b_font+","+r_bg+","+g_bg+","+b_bg+","+m_box_string+","
				+m_read_only+","+m_List_Flag+","+m_combo_edit+","+items_code+","+exports_code;
		}  // try
		catch( Exception e)
		{ return ""; }
	}  // public String GetTextInformation(String type, PdfDictionary merged, String fldName, float pageWidth, float pageHeight, int rotatePage, Rectangle cropBox)
	//----------------------------------- Button -----------------------------------------
	public String[] GetButtonInformation( AcroFields.Item field, String name, String value, String m_ToolTips)
	{
		// The Ff flags are read once from the first merged widget and apply to every widget of the
		// field.
		PdfNumber ff= (PdfNumber) PdfReader.getPdfObject(field.getMerged(0).get(PdfName.FF));

		int flags = 0;
		if(ff != null){ flags = ff.intValue();}

		int buttonType = 0; // 1: Check, 2: Radio
		// Push buttons yield null, so the caller writes no record for them.
		if((flags & PdfFormField.FF_PUSHBUTTON) != 0)
		{ buttonType = 0; return null; } // This is Pushbutton; cannot process at present.
		// A clear radio flag makes the field a check box (type 1); a set flag makes it a radio
		// button (type 2).
		if((flags & PdfFormField.FF_RADIO) == 0)
		{ buttonType = 1; } // This is Check Button
		else{ buttonType = 2;} // This is Radio Button

		int n = field.size();
		if( n < 1){ return null;} // No merged widget.

		String[] cs0 = new String[n]; // Concatinating information by fields
		String[] cs1 = new String[n]; // Each rectangle
		String[] cs2 = new String[n]; // Export value
		String[] csAS = new String[n]; // AS value
		String[] ExportValues = new String[2]; // Up to 2
		for( int j = 0; j < n; ++j)  // for each merged
		{
			String tmpString = "";
			int pageNo = field.getPage(j);
			// Geometry is still computed for widgets on deleted pages, but their cs1 entry is
			// null, and that null later drops them from the output.
			boolean kept = pageNo <= m_totalPages && m_PageFlag[pageNo -1] >= 1;

			float pageWidth = reader.getPageSize(pageNo).getWidth();
			float pageHeight = reader.getPageSize(pageNo).getHeight();
			int rotatePage = reader.getPageRotation(pageNo);
			Rectangle cropBox = reader.getCropBox(pageNo);

			// Page Number
			int mfcPageIndex = -1;
			// The page index is counted only for kept widgets and stays -1 otherwise.
			for( int i = 0; kept && i < pageNo; i++)
			{
				if( m_PageFlag[i] == 1){ mfcPageIndex++;}
			}  // for( int i = 0; i < pageNo; i++)

			PdfDictionary dic = field.getMerged(j);
			PdfArray rect = (PdfArray) PdfReader.getPdfObject(dic.get(PdfName.RECT));
			Rectangle box = com.lowagie.text.pdf.PdfReader.getNormalizedRectangle(rect);

			// Change m_box because of rotation. 
			float x1 = 0.0f;
			float x2 = 0.0f;
			float y1 = 0.0f;
			float y2 = 0.0f;
			float dx = 0.0f;
			float dy = 0.0f;
			if( rotatePage == 0)
			{ x1 = box.getLeft();     x2 = box.getRight();               y1 = (pageHeight-box.getTop());     y2 = (pageHeight-box.getBottom());
			                       dx = cropBox.getLeft();            dy = (pageHeight-cropBox.getTop());}
			else if( rotatePage == 90)
			{ x1 = box.getBottom();   x2 = box.getTop();                 y1 = box.getLeft();                 y2 = box.getRight();
			                       dx = cropBox.getBottom();          dy = (cropBox.getLeft());}
			else if( rotatePage == 180)
			{ x1 = pageWidth-box.getRight(); x2 = pageWidth-box.getLeft(); y1 = box.getBottom();              y2 = box.getTop();
			                       dx = pageWidth-cropBox.getRight(); dy = cropBox.getBottom();}
			else if( rotatePage == 270)
			{ x1 = (pageHeight-box.getTop());    x2 = (pageHeight-box.getBottom());y1 = pageWidth-box.getRight();       y2 = pageWidth-box.getLeft();
			                       dx = (pageHeight-cropBox.getTop());dy = pageWidth-cropBox.getRight();}

			x1 = x1 - dx; x2 = x2 - dx; y1 = y1 - dy; y2 = y2 - dy;
			// Layout of each kept widget's part: button type, output page index, tooltip, then the
			// four box numbers.
			cs1[j] = kept ? ""+buttonType+","+mfcPageIndex+","+m_ToolTips+","+x1+","+y1+","+x2+","+y2 : null; // null for a deleted page

			// AS
			PdfName ASValue = (PdfName)PdfReader.getPdfObject( dic.get(PdfName.AS));
			// AS is the widget's current appearance state, decoded from its PDF name; it is an
			// empty string when absent.
			if( ASValue != null){csAS[j] = PdfName.decodeName(ASValue.toString());}
			else{ csAS[j] = "";}

			// Export Values
			dic = (PdfDictionary)PdfReader.getPdfObject(field.getMerged(j).get(PdfName.AP));
			// The widget's export value is taken from the keys of its normal appearance dictionary
			// N; type 6 is the library's dictionary type, checked before the cast.
			ExportValues[0] = "Off"; ExportValues[1] = "Off"; int cnt = 0;
			if( dic != null)
			{
				PdfObject ob = dic.get(PdfName.N);
				if(ob != null && ob.type() == 6)
				{
					dic = (PdfDictionary)ob;
					Iterator it0 = dic.getKeys().iterator();
					while(it0.hasNext())
					{
						String tmp =  PdfName.decodeName(((PdfName)it0.next()).toString());
						// Empty keys are skipped, and the keys fill ExportValues in the
						// dictionary's iteration order.
						if( tmp.length() > 0){ ExportValues[cnt++] = tmp;}
					}  // while(it0.hasNext())
				}  // if(ob != null && ob.type() == 6)
			}  // if( dic != null)

			// AS Value=2 or 1
			if( cnt == 0){ cs2[j] = "Off";}
			else if( cnt == 1){ cs2[j] = ExportValues[0];}
			else
			{
				 // With two appearance states, take the one that is not Off.
				if(ExportValues[0].equals("Off")){ cs2[j] = ExportValues[1];}
				else{ cs2[j] = ExportValues[0]; }
			}
		}  // for( int j = 0; j < n; ++j)

		// Show all AS values in string.
		value = "Off";
		// The incoming value argument is replaced here: the field value becomes the AS of the last
		// widget whose AS is not Off, and an empty AS also counts as not Off. For example, AS
		// values Off and Yes give Yes.
		for( int j = 0; j < n; ++j)
		{
			if( !csAS[j].equals("Off")){value = csAS[j];}
		}  // for( int j = 0; j < n; ++j)

		// Counts the widgets whose export value equals the chosen field value.
		int iFound = 0;
		for( int j = 0; j < n; ++j)
		{
			if( cs2[j].equals(value)){ iFound++;}
		}  // for( int j = 0; j < n; ++j)

		// If no widget exports the chosen value, the field value falls back to Off, so the
		// reported value is always an export value some widget carries, or Off.
		if( iFound == 0){value = "Off";}

		int m_read_only = 0;
		// One read-only flag from the shared Ff value goes into every widget's record.
		if((flags & PdfFormField.FF_READ_ONLY) != 0){ m_read_only = 1;}

		// make output
		String cs = "";
		ArrayList outList = new ArrayList();
		for( int j = 0; j < n; ++j)
		{
			// Widgets on deleted pages are left out, so the result can be an empty array rather
			// than null.
			if( cs1[j] == null){ continue;} // This is deleted page.
			String codeName = token.Process_Unicode_to_Int(name);
			String codeItemValue = token.Process_Unicode_to_Int(cs2[j]);
			String codeAllValue = token.Process_Unicode_to_Int(value);
			// Record layout: BTN, tab order, read-only flag, the cs1 part, encoded name, encoded
			// export value of this widget, and encoded field value.
			cs0[j] = "BTN,"+field.getTabOrder(j)+","+m_read_only+","+cs1[j]+","+codeName+","+codeItemValue+","+codeAllValue;
			outList.add(cs0[j]);
		}  // for( int j = 0; j < n; ++j)
		return (String[])outList.toArray(new String[outList.size()]);
	}  // public String[] GetButtonInformation( AcroFields.Item field, String name, String value, String m_ToolTips)
}
