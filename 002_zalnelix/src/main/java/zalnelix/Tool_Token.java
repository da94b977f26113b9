/*
 * Helpers for a text request protocol and for building PDF content. Four tokenizers each keep
 * their own cursor field, so one instance can walk a string field by field; callers reset the
 * cursor to 0 before starting a new string. GetPdfAction reuses the colon cursor and reports a
 * trigger through trigType, which SetPdfFieldAction reads right after each call. Escape codecs
 * handle commas and newlines, and a hex codec turns each character into four digits and back. The
 * remaining methods draw a diagonal watermark with a link area and choose a base font for form
 * text.
 */
package zalnelix;

import com.lowagie.text.Chunk;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfAction;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfDestination;
import com.lowagie.text.pdf.PdfFormField;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;

public class Tool_Token {
	/**
	 * Cursor of Token_Comma: the index where the next comma-separated field starts.
	 */
	int posComma=0;
	int posColumn=0;
	int posNewline=0;
	int posAmper=0;
	/**
	 * Trigger name found by the last GetPdfAction call, or null when that action had no ":TRIG_"
	 * suffix.
	 */
	PdfName trigType=null;

	public Tool_Token()
	{
	}
	/**
	 * Replaces every occurrence of oldStr in all with newStr.
	 **/
	public String StringReplace(String all,String oldStr, String newStr)
	{
		String rStr=all;
		int istart=0;
		while(true)
		{
			int ip=rStr.indexOf(oldStr, istart);
			if(ip<0) return(rStr);
			String cs1=rStr.substring(0,ip);
			String cs2=rStr.substring(ip+oldStr.length());
			rStr=cs1+newStr+cs2;
			// The search resumes after the inserted text, so a newStr that contains oldStr is not
			// replaced again.
			istart=cs1.length()+newStr.length();
		}
	}

	public String Process_Code_Comma(String textLine)
	{
		String outS=textLine;
		// Backslashes are doubled first, so a "\c" made from a comma can be told apart from a
		// literal backslash followed by c; "a,b\c" becomes "a\cb\\c".
		outS=StringReplace(outS, "\\", "\\\\");
		outS=StringReplace(outS, ",", "\\c");
		return(outS);
	}
	public String Process_Decode_Comma(String textLine)
	{
		char[] Chars=textLine.toCharArray();
		int i,len=Chars.length;
		float x;
		for(i=0;i<len-1;i++)
		{
			// A "\c" is a comma only when the run of backslashes ending here is odd, meaning the
			// last backslash is not itself escaped; x is 0.5 for an odd run and 0 for an even one.
			if(Chars[i]=='\\' && Chars[i+1]=='c')
			{
				int cntSlash=0; 
				int j=i;
				while(j>=0 && Chars[j]=='\\')
				{
					cntSlash++;
					j--;
				}
				x=(float)cntSlash/2.0f-(int)(cntSlash/2.0f);
				// Char 0 marks a slot for removal in the final pass, so any NUL already present in
				// the text is dropped as well.
				if(x>0.1) {Chars[i]=',';Chars[i+1]=0;}
			}
		}
		for(i=0;i<len-1;i++)
		{
			// Each remaining escaped pair collapses to one backslash. Tracing "a\cb\\c": the first
			// run has one backslash and becomes a comma, the second run has two and stays, and
			// then the pair collapses, giving "a,b\c".
			if(Chars[i]=='\\' && Chars[i+1]=='\\')
				Chars[i+1]=0;
		}
		int cnt=0;
		for(i=0;i<len;i++)
		{
			if(Chars[i]!=0) {Chars[cnt]=Chars[i];cnt++;}
		}
		return(new String(Chars, 0, cnt));
	}
	public String Process_Code_NewLine(String textLine)
	{
		return(textLine);
	}
	public String Process_Decode_NewLine(String textLine)
	{
		char[] Chars=textLine.toCharArray();
		int i,len=Chars.length;
		float x;
		// Same scheme as Process_Decode_Comma, except that an unescaped "\n" pair becomes a
		// newline character.
		for(i=0;i<len-1;i++)
		{
			if(Chars[i]=='\\' && Chars[i+1]=='n')
			{
				int cntSlash=0; 
				int j=i;
				while(j>=0 && Chars[j]=='\\')
				{
					cntSlash++;
					j--;
				}
				x=(float)cntSlash/2.0f-(int)(cntSlash/2.0f);
				if(x>0.1) {Chars[i]='\n';Chars[i+1]=0;}
			}
		}
		for(i=0;i<len-1;i++)
		{
			if(Chars[i]=='\\' && Chars[i+1]=='\\')
				Chars[i+1]=0;
		}
		int cnt=0;
		for(i=0;i<len;i++)
		{
			if(Chars[i]!=0) {Chars[cnt]=Chars[i];cnt++;}
		}
		return(new String(Chars, 0, cnt));
	}

	public String Token_Comma(String mainString)
	{
		int posSave=posComma;
		String tmp="";
		// Returns "" once the cursor is past the end, which is how callers' loops detect
		// completion. Two adjacent commas give an empty field.
		if(posComma>=mainString.length()) return(tmp);
		for(int i=posSave;i<mainString.length();i++)
		{
			if(mainString.charAt(i)==',')
			{
				tmp=mainString.substring(posSave,i);
				posComma=i+1;
				break;
			}
			else if(i==mainString.length()-1)
			{
				// The last field has no closing separator, so the rest of the string is taken and
				// the cursor moves to its length.
				tmp=mainString.substring(posSave,i+1);
				posComma=i+1;
			}
		}
		return(tmp);
	}

	public String Token_Column(String mainString)
	{
		int posSave=posColumn;
		String tmp="";
		if(posColumn>=mainString.length()) return(tmp);
		for(int i=posSave;i<mainString.length();i++)
		{
			if(mainString.charAt(i)==':')
			{
				tmp=mainString.substring(posSave,i);
				posColumn=i+1;
				break;
			}
			else if(i==mainString.length()-1)
			{
				tmp=mainString.substring(posSave,i+1);
				posColumn=i+1;
			}
		}
		return(tmp);
	}
	public String Token_Newline(String mainString)
	{
		int posSave=posNewline;
		String tmp="";
		if(mainString.length()<=posSave) return(tmp);
		// A newline at the cursor is an empty field, and the cursor steps over it.
		if(mainString.charAt(posSave)=='\n')
		{
			posNewline++;
			return(tmp);
		}
		for(int i=posSave;i<mainString.length();i++)
		{
			if(mainString.charAt(i)=='\n')
			{
				tmp=mainString.substring(posSave,i);
				posNewline=i+1;
				break;
			}
			else if(i==mainString.length()-1)
			{
				tmp=mainString.substring(posSave,i+1);
				posNewline=i+1;
			}
		}
		return(tmp);
	}
	/**
	 * Same as the String version but over raw bytes split at 0x0a; each field is decoded with the
	 * platform default charset.
	 */
	public String Token_Newline(byte Buffers[])
	{
		int posSave=posNewline;
		String tmp="";
		if(Buffers.length<=posSave) return(tmp);
		if(Buffers[posSave]==0x0a)
		{
			posNewline++;
			return(tmp);
		}
		for(int i=posSave;i<Buffers.length;i++)
		{
			if(Buffers[i]==0x0a)
			{
				tmp=new String(Buffers,posSave,i-posSave);
				posNewline=i+1;
				break;
			}
			else if(i==Buffers.length-1)
			{
				tmp=new String(Buffers,posSave,i-posSave+1);
				posNewline=i+1;
			}
		}
		return(tmp);
	}
	public String Token_Amper(String mainString)
	{
		int posSave=posAmper;
		String tmp="";
		if(posAmper>=mainString.length()) return(tmp);
		for(int i=posSave;i<mainString.length();i++)
		{
			if(mainString.charAt(i)=='&')
			{
				tmp=mainString.substring(posSave,i);
				posAmper=i+1;
				break;
			}
			else if(i==mainString.length()-1)
			{
				tmp=mainString.substring(posSave,i+1);
				posAmper=i+1;
			}
		}
		return(tmp);
	}
	/**
	 * Each char becomes four uppercase hex digits, so "Ab" gives "00410062". An empty string gives
	 * "0000", so the encoded form is never empty.
	 */
	public  String Process_Unicode_to_Int(String unicode_string)
	{
		if(unicode_string.length()==0) return("0000");
		String outUnicode="";
		for(int i=0;i<unicode_string.length();i++)
		{
			int icode=(int)unicode_string.charAt(i);
			String HexStr = Integer.toHexString(icode);
			String outInt="";
			// A char is at most FFFF, so this branch takes exactly four digits; shorter values are
			// left-padded with zeros.
			if(HexStr.length()>=4)
				outInt=HexStr.substring(HexStr.length()-4);
			else
			{
				for(int j=0;j<4-HexStr.length();j++) outInt=outInt+"0";
				outInt=outInt+HexStr;
			}
			outUnicode=outUnicode+outInt;
		}
		outUnicode=outUnicode.toUpperCase();
		return(outUnicode);
	}
	public  String Process_Int_to_Unicode(String csInt4)
	{
		// Reads whole four-digit groups only, and any leftover trailing characters are ignored.
		// "00410062" gives "Ab", and a lone "0000" maps back to the empty string.
		int size=csInt4.length()/4;
		int c3,c2,c1,c0;
		char ch;
		String out="";
		if(size==1 && csInt4.compareTo("0000")==0) return(out);
		for(int i=0;i<size;i++)
		{
			c3=char_to_int(csInt4.charAt(i*4));
			c2=char_to_int(csInt4.charAt(i*4+1));
			c1=char_to_int(csInt4.charAt(i*4+2));
			c0=char_to_int(csInt4.charAt(i*4+3));
			ch=(char)(c0+c1*16+c2*256+c3*4096);
			out=out+ch;
		}
		return(out);
	}
	int char_to_int(int ch)
	{
		// Expects digits and uppercase A–F, as produced by Process_Unicode_to_Int.
		if(ch<'A') return(ch-'0');
		return(ch-'A'+10);
	}

	/**
	 * action_string has the form TYPE:payload with an optional ":TRIG_name" suffix; an unknown
	 * TYPE returns null.
	 */
	public PdfAction GetPdfAction(String action_string,PdfWriter writer)
	{
		trigType=null;
		PdfAction ac=null;
		posColumn=0;
		String typeAction = Token_Column(action_string);
		String strAction=action_string.substring(posColumn);
		String strTrig="";
		// Only a suffix found after index 0 counts. "JS:0061:TRIG_O" gives type "JS", payload
		// "0061" and a trigger named "O".
		int indexTrig=strAction.indexOf(":TRIG_");
		if(indexTrig>0)
		{
			strTrig=strAction.substring(indexTrig);
			strAction=strAction.substring(0,indexTrig);
			if(strTrig.length()>=7)
			{
				String csType=strTrig.substring(6);
				trigType=new PdfName(csType);
			}
		}
		if (typeAction.equalsIgnoreCase("URL")) {
			strAction = Process_Int_to_Unicode(strAction);
			//URL
			ac = new PdfAction(strAction);
		} else if (typeAction.equalsIgnoreCase("RESET")) {
			//Reset
			ac = PdfAction.createResetForm(null, 4);
		} else if (typeAction.equalsIgnoreCase("SUBMIT")) {
			//Submit
			strAction = Process_Int_to_Unicode(strAction);
			ac = PdfAction.createSubmitForm(strAction, null, 4);
		} else if (typeAction.equalsIgnoreCase("SUBMIT_FDF")) {
			//Submit FDF
			strAction = Process_Int_to_Unicode(strAction);
			ac = PdfAction.createSubmitForm(strAction, null, 0);
		} else if (typeAction.equalsIgnoreCase("SUBMIT_XFDF")) {
			//Submit XFDF
			strAction = Process_Int_to_Unicode(strAction);
			ac = PdfAction.createSubmitForm(strAction, null, PdfAction.SUBMIT_XFDF);
		} else if (typeAction.equalsIgnoreCase("SUBMIT_EMAIL")) {
			//Submit EMAIL
			String URL = Process_Int_to_Unicode(strAction);
			// escape for use inside a JavaScript string literal
			URL = StringReplace(URL, "\\", "\\\\");
			// Quotes are escaped after backslashes, so the backslashes added here are not doubled
			// again.
			URL = StringReplace(URL, "\"", "\\\"");
			String csJS="var url = \"" + URL + "\";\n"+"this.submitForm(url,true);";
			ac = PdfAction.javaScript(csJS, writer);
		} else if (typeAction.equalsIgnoreCase("JS")) {
			//JavaScript
			strAction = Process_Int_to_Unicode(strAction);
			ac = PdfAction.javaScript(strAction, writer);
		} else if (typeAction.equalsIgnoreCase("NAMED")) {
			//Name Action
			int iSel=Integer.parseInt(strAction);
			// Selectors 0 to 4 map to navigation actions; any other value leaves the result null.
			if(iSel==0)
				ac=new PdfAction(PdfAction.FIRSTPAGE);
			else if(iSel==1)
				ac=new PdfAction(PdfAction.NEXTPAGE);
			else if(iSel==2)
				ac=new PdfAction(PdfAction.PREVPAGE);
			else if(iSel==3)
				ac=new PdfAction(PdfAction.LASTPAGE);
			else if(iSel==4)
				ac=new PdfAction(5);
		} else if (typeAction.equalsIgnoreCase("LOCALPAGE")) {
			//go to local destination
			posColumn=0;
			// The payload is tokenized afresh from a reset cursor. Its first field is read and
			// discarded before page, left, top and zoom.
			String strTmp=Token_Column(strAction);
			int page=Integer.parseInt(Token_Column(strAction));
			float left=Float.valueOf(Token_Column(strAction)).floatValue();
			float top=Float.valueOf(Token_Column(strAction)).floatValue();
			float zoom=Float.valueOf(Token_Column(strAction)).floatValue();
			PdfDestination dest=new PdfDestination(PdfDestination.XYZ,left,top,zoom);
			ac=PdfAction.gotoLocalPage(page, dest, writer);
		} else if (typeAction.equalsIgnoreCase("ANOTHERPDF")) {
			//go to a page of another pdf file
			posColumn=0;
			// The payload is a page number followed by a hex-encoded file name.
			int page=Integer.parseInt(Token_Column(strAction));
			String filename=Token_Column(strAction);
			filename = Process_Int_to_Unicode(filename);
			ac=new PdfAction(filename,page);
		} else if (typeAction.equalsIgnoreCase("LAUNCH")) {
			//launch application
			posColumn=0;
			// Four hex-encoded fields, in order: application, parameters, operation and default
			// directory.
			String application=Process_Int_to_Unicode(Token_Column(strAction));
			String parameters=Process_Int_to_Unicode(Token_Column(strAction));
			String operation=Process_Int_to_Unicode(Token_Column(strAction));
			String defaultDir=Process_Int_to_Unicode(Token_Column(strAction));
			ac=new PdfAction(application, parameters, operation, defaultDir);
		}
		return(ac);
	}
	public void SetPdfFieldAction(PdfFormField field, String action_string_all, PdfWriter writer)
	{
		posAmper=0;
		String cs_action = Token_Amper(action_string_all);
		int nLen=action_string_all.length();
		// The loop stops at the first empty segment, so nothing after "&&" or a leading "&" is
		// read. Each action becomes the field's main action, or an additional action under its
		// trigger name.
		while(cs_action.length()>0)
		{
			PdfAction ac=GetPdfAction(cs_action,writer);
			if(ac!=null)
			{
				if(trigType==null)
					field.setAction(ac);
				else
					field.setAdditionalActions(trigType,ac);
			}
			cs_action = Token_Amper(action_string_all);
		}
	}
	
	/**
	 * Draws blue, filled-and-stroked text diagonally across the middle of page ip, offset by (ax,
	 * ay), and returns "1" or an error message.
	 */
	public String Add_PDFill_Watermark(PdfReader reader,PdfContentByte cb,int ip,float ax,float ay)
	{
		try
		{
			float wPage=0f,hPage=0f;
			// For pages turned 90 or 270 degrees, width and height swap so the box matches the
			// displayed page; any other rotation leaves both at 0.
			if(reader.getPageRotation(ip)==0 || reader.getPageRotation(ip)==180)
			{
				wPage=reader.getCropBox(ip).getWidth();
				hPage=reader.getCropBox(ip).getHeight();
			}
			else if(reader.getPageRotation(ip)==90 || reader.getPageRotation(ip)==270)
			{
				hPage=reader.getCropBox(ip).getWidth();
				wPage=reader.getCropBox(ip).getHeight();
			}
			// The inner box leaves 35% on each side. For a 600x800 page at ax=ay=0 it spans x
			// 210–390 and y 280–520, and the link action covers that box.
			float adj=0.35f;
			float ax1=ax+wPage*adj;
			float ax2=ax+wPage-wPage*adj;
			float ay1=ay+hPage*adj;
			float ay2=ay+hPage-hPage*adj;
            PdfAction action=new PdfAction("http://www.pdf-editor.example",false);
            cb.setAction(action,ax1,ay1,ax2,ay2);
		    
		    BaseFont bf = BaseFont.createFont("Times-Roman", "Cp1252", false);
		    float m_fontSize=12f;
		    float deg=0f;
		    String m_text_string="PDFill PDF Editor with Free Writer and Tools";
		    float textlength_12 = bf.getWidthPoint(m_text_string, m_fontSize);
		    // scale the text to span the diagonal of the inner box and rotate it along that diagonal
		    m_fontSize=(float)(m_fontSize*Math.sqrt((ax2-ax1)*(ax2-ax1)+(ay2-ay1)*(ay2-ay1))/textlength_12);
		    // In that example the diagonal is sqrt(180²+240²) = 300, so the size becomes 12*300
		    // divided by the 12-point text width, and deg = asin(240/300), about 53.1.
		    deg=(float)((180/Math.PI)*Math.asin((ay2-ay1)/Math.sqrt((ax2-ax1)*(ax2-ax1)+(ay2-ay1)*(ay2-ay1))));
	        float ascent = bf.getFontDescriptor(BaseFont.ASCENT, m_fontSize);
	        float descent = bf.getFontDescriptor(BaseFont.DESCENT, m_fontSize);
	        float leading = 0;
	      //setFont
		    Color fontcolor=Color.blue;
		    Color strokecolor=Color.blue;
	        Font font = new Font(bf, m_fontSize, 0, fontcolor);
	        int renderMode=PdfContentByte.TEXT_RENDER_MODE_FILL_STROKE;
	        Chunk chunk = new Chunk(m_text_string, font);
	        chunk.setTextRenderMode(renderMode, 0.02f*m_fontSize, strokecolor);
	        Phrase phrase5 = new Phrase(leading, chunk);
	      //showTextAligned
	        float xp=(float)((ax1+ax2)/2+ascent/2*Math.sin(deg/180.0f*Math.PI));
	        float yp=(float)((ay1+ay2)/2-ascent/2*Math.cos(deg/180.0f*Math.PI));
	        ColumnText.showTextAligned( cb, 1, phrase5, xp, yp, deg);

		}
		catch(Exception e)
		{
			return("Error Message:"+e.getMessage());
		}
		return("1");
	}
	/**
	 * Chooses the base font from javaText.fontEncode and returns null if font creation throws.
	 * Codes 128, 129, 130, 134 and 136 select built-in CJK fonts with horizontal UCS-2 CMaps.
	 */
	BaseFont GetAdobeFormFont(JavaText javaText,FillPage parentFillPage)
	{
		BaseFont bf = null;
		try 
		{
			if(javaText.fontEncode==0)
			{
			    // With code 0, "NO" means a font file is loaded: a name without ":\" is taken
			    // relative to m_FontsDir, and the font is embedded only when fontEnbed is 2.
			    // Otherwise GetAdobeFontName supplies a font name, which is not embedded.
			    if(parentFillPage.m_str_adobe_font.compareTo("NO")==0)
			    {
    				String filePathname=javaText.fontFileName;
    				if(javaText.fontFileName.indexOf(":\\")<0) filePathname=parentFillPage.m_FontsDir+javaText.fontFileName;
    				if(javaText.fontEnbed!=2)
    					bf = BaseFont.createFont(filePathname, "Cp1252", false);
    				else
    					bf = BaseFont.createFont(filePathname, "Cp1252", true);
			    }
			    else
			    {
					bf = BaseFont.createFont(parentFillPage.GetAdobeFontName(javaText), "Cp1252", false);
			    }
			}
			else if(javaText.fontEncode==134)
				bf=BaseFont.createFont("STSongStd-Light", "UniGB-UCS2-H", false);
			else if(javaText.fontEncode==136)
				bf=BaseFont.createFont("MSungStd-Light", "UniCNS-UCS2-H", false);
			else if(javaText.fontEncode==130 || javaText.fontEncode==129)
				bf=BaseFont.createFont("HYSMyeongJo-Medium", "UniKS-UCS2-H", false);
			else if(javaText.fontEncode==128)
				bf=BaseFont.createFont("KozMinPro-Regular", "UniJIS-UCS2-H", false);
			else
			{
				// Any other code loads the font file, resolved the same way, with Identity-H
				// encoding and embedding.
				String filePathname=javaText.fontFileName;
				if(javaText.fontFileName.indexOf(":\\")<0) filePathname=parentFillPage.m_FontsDir+javaText.fontFileName;
				bf = BaseFont.createFont(filePathname, "Identity-H", true);
			}
			return(bf);
		} 
		catch (Exception e) 
		{ 
			return(null);
		}
	}

}
