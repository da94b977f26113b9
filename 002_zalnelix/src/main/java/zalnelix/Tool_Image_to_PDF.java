/*
 * Lays out a list of image files on a grid of equal cells across PDF pages and writes the PDF to a
 * file. Action reads the page size, margins, grid shape, spacing, title settings and the file list
 * from inputData in a fixed order through one Tool_Token cursor. It then computes the cell edges
 * into X1/X2/Y1/Y2 and passes each image to Add_Image with a running 1-based count, counting each
 * page of a multi-page TIFF as its own image. Add_Image relies on those arrays and fields being
 * set by Action beforehand.
 */
package zalnelix;

import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;

import java.io.FileOutputStream;

public class Tool_Image_to_PDF
{
	String inputData;
	int m_FileCount;
	String m_ImageTitles[];
	String m_ImagePathNames[];
	
	float m_page_width_pt;
	float m_page_height_pt;
	float m_edge_left_pt;
	float m_edge_right_pt;
	float m_edge_top_pt;
	float m_edge_bottom_pt;
	
	int m_col_cnt,m_row_cnt;
	float m_horiz_space_pt,m_vert_space_pt;
	int m_show_title;
	float m_fontsize;
	/**
	 * Cell edges in points: X1/X2 are the left and right edges of each column, and Y1/Y2 are the
	 * top and bottom edges of each row, with Y measured upward from the page bottom as in PDF.
	 */
	float []X1=null,X2=null,Y1=null,Y2=null;
	String saveFilePathName;
	
	int registerFlag;
	String outputData;

	public Tool_Image_to_PDF(String inputData)
	{
		this.inputData = inputData;
	}

	public String Action()
	{
		this.outputData = "";
		Tool_Token token = new Tool_Token();
		token.posNewline = 0;
		// The first token is the file count, and two tokens per file (title, then path) follow, so
		// every later read depends on this count matching the data.
		this.m_FileCount = Integer.parseInt(token.Token_Newline(this.inputData));
		this.m_ImageTitles=new String[m_FileCount];
		this.m_ImagePathNames=new String[m_FileCount];

		for(int i=0;i<m_FileCount;i++)
		{
			m_ImageTitles[i]=token.Process_Int_to_Unicode(token.Token_Newline(this.inputData));
			m_ImagePathNames[i]=token.Process_Int_to_Unicode(token.Token_Newline(this.inputData));
		}

		this.m_page_width_pt = Float.valueOf(token.Token_Newline(this.inputData)).floatValue();
		this.m_page_height_pt = Float.valueOf(token.Token_Newline(this.inputData)).floatValue();
		this.m_edge_left_pt = Float.valueOf(token.Token_Newline(this.inputData)).floatValue();
		this.m_edge_right_pt = Float.valueOf(token.Token_Newline(this.inputData)).floatValue();
		this.m_edge_top_pt = Float.valueOf(token.Token_Newline(this.inputData)).floatValue();
		this.m_edge_bottom_pt = Float.valueOf(token.Token_Newline(this.inputData)).floatValue();
		
		this.m_col_cnt = Integer.parseInt(token.Token_Newline(this.inputData));
		this.m_row_cnt = Integer.parseInt(token.Token_Newline(this.inputData));
		this.m_horiz_space_pt = Float.valueOf(token.Token_Newline(this.inputData)).floatValue();
		this.m_vert_space_pt = Float.valueOf(token.Token_Newline(this.inputData)).floatValue();
		this.m_show_title = Integer.parseInt(token.Token_Newline(this.inputData));
		this.m_fontsize = Float.valueOf(token.Token_Newline(this.inputData)).floatValue();
		
		this.saveFilePathName = token.Process_Int_to_Unicode(token.Token_Newline(this.inputData));
		this.registerFlag = Integer.parseInt(token.Token_Newline(this.inputData));

		FileOutputStream fos=null;
		try
		{
			Document document=null;
			PdfWriter writer=null;
			PdfContentByte cb = null;
			X1=new float[m_col_cnt];
			X2=new float[m_col_cnt];
			Y1=new float[m_row_cnt];
			Y2=new float[m_row_cnt];
			// Example: page 612 wide, edges 36 and 36, 2 columns, spacing 12 gives width
			// (612-72-12)/2 = 264, so column 0 spans 36..300 and column 1 spans 312..576.
			float width = (m_page_width_pt-m_edge_left_pt-m_edge_right_pt-m_horiz_space_pt*(m_col_cnt-1))/(m_col_cnt*1.0f);
			X1[0]=m_edge_left_pt;
			X2[0]=X1[0]+width;
			for(int i=1;i<m_col_cnt;i++)
			{
				X1[i]=X2[i-1]+m_horiz_space_pt;
				X2[i]=X1[i]+width;
			}
			
			float height = (m_page_height_pt-m_edge_top_pt-m_edge_bottom_pt-m_vert_space_pt*(m_row_cnt-1))/(m_row_cnt*1.0f);
			// Row 0 is the top row: a 792-high page with edges 36, 3 rows and spacing 12 gives
			// height 232, so row 0 spans 756 down to 524.
			Y1[0]=m_page_height_pt-m_edge_top_pt;
			Y2[0]=Y1[0]-height;
			for(int j=1;j<m_row_cnt;j++)
			{
			    Y1[j]=Y2[j-1]-m_vert_space_pt;
			    Y2[j]=Y1[j]-height;
			}
			
			document=new Document(new Rectangle(m_page_width_pt,m_page_height_pt));
			// The stream is held in fos so the catch block can close it and delete the
			// half-written file.
			fos=new FileOutputStream(this.saveFilePathName);
			writer=PdfWriter.getInstance(document,fos);
			document.open();
			cb = writer.getDirectContent();
			
			int cntImage=0;
			Image im=null;
			com.lowagie.text.pdf.RandomAccessFileOrArray ra=null;
			int cntPages=0;
			int cntImages=0;
			for(int cntFiles=0;cntFiles<m_FileCount;cntFiles++)
			{
				String imageFileName=m_ImagePathNames[cntFiles];
				String lowerFileName=imageFileName.toLowerCase();
				// The name is lowercased so ".TIF" and ".Tiff" also go through TiffImage, which
				// yields one image per page.
				if(lowerFileName.endsWith(".tif")||lowerFileName.endsWith(".tiff"))
				{
					//read tif into images
					ra = new com.lowagie.text.pdf.RandomAccessFileOrArray(imageFileName);
					try
					{
					cntPages = com.lowagie.text.pdf.codec.TiffImage.getNumberOfPages(ra);
					
					for (int k = 0; k < cntPages; ++k)
					{
					    // TiffImage numbers pages from 1, hence k+1.
					    im = com.lowagie.text.pdf.codec.TiffImage.getTiffImage(ra, k+1);
					    cntImages++;
					    Add_Image(document,cb,im,cntImages,cntFiles,k+1,cntPages);
					}			
					}
					finally
					{
						// Closing in finally releases the TIFF file even when a page fails, and
						// the exception still reaches the outer catch.
						ra.close();
					}
				}
				else
				{
					im = Image.getInstance(imageFileName);
					cntImages++;
					Add_Image(document,cb,im,cntImages,cntFiles,1,1);
				}
			}
			
			// Closing the document finishes and writes the PDF, after which "1" signals success.
			document.close();

		    return "1";
		} catch (Exception e)
		{
			// A null fos means the failure came before the output file was created, so there is
			// nothing to remove.
			if(fos!=null)
			{
				try { fos.close(); } catch (Exception ex) {}
				new java.io.File(this.saveFilePathName).delete();
			}
			return "Error Message:" + e.getMessage();
		}
		
	}

	/**
	 * Places one image in the cell given by cntImage, the 1-based count over all images. cntFile
	 * selects the title, and NoTiff/TotalTiff (TIFF page number and page count) only affect the
	 * title text.
	 */
	public void Add_Image(Document document,PdfContentByte cb,Image im,int cntImage,int cntFile,int NoTiff,int TotalTiff)
	{
	    try
	    {

	    	int i=0,j=0;

	    	// place the image into its grid cell, starting a new page when the grid is full
	    	int cntPage=(cntImage-1)/(m_row_cnt*m_col_cnt); 
			// Cells fill row by row. With 2 rows and 3 columns, image 7 gives page 1 and index 0,
			// which starts a new page, while image 8 gives index 1, so j=0 and i=1.
			int indexPage=(cntImage-1)%(m_row_cnt*m_col_cnt);
			if((cntPage>0)&&(indexPage==0))
				document.newPage();
			j=indexPage/m_col_cnt;
			i=indexPage-j*m_col_cnt;

			float wi = im.getPlainWidth();
			float hi = im.getPlainHeight();

			// The smaller of the two fit ratios keeps the aspect ratio. Example: a 264x232 cell
			// and an 800x600 image give scale min(0.33, 0.387) = 0.33, which draws the image at
			// 264x198.
			float scale = Math.min((X2[i]-X1[i])/wi,(Y1[j]-Y2[j])/hi);
			float wi_scale = wi*scale;
			float hi_scale = hi*scale;

			im.scalePercent(scale*100);

			// The leftover space is split evenly on both sides. In the example above, (232-198)/2
			// = 17 points are left above and below.
			float xleft = X1[i] + ((X2[i]-X1[i])-wi_scale)/2;
			float ybottom = Y2[j] + ((Y1[j]-Y2[j])-hi_scale)/2;
			im.setAbsolutePosition(xleft,ybottom);
			cb.addImage(im);
				
			if(m_show_title==1)
			{
				String title = "";
				title=m_ImageTitles[cntFile];
				// Only multi-page TIFFs get a page suffix, so "scan.tif" page 2 becomes
				// "scan_2.tif".
				if(TotalTiff>1)
				{
					String s1="";
					String s2="";
					int n=title.length();
					// This checks for a dot (code 46) four characters from the end, which marks a
					// three-letter extension such as ".tif". Otherwise a dot five characters from the
					// end marks a four-letter one like ".tiff". The page number is put in front of
					// the extension, or at the end when neither is found.
					if(n>=4&&title.charAt(n-4)==46)
					{
						s1=title.substring(0,n-4);
						s2=title.substring(n-4);
					}
					else if(n>=5&&title.charAt(n-5)==46)
					{
						s1=title.substring(0,n-5);
						s2=title.substring(n-5);
					}
					else
					{
						s1=title;
					}
					title = s1+"_"+NoTiff+s2;
				}
				Phrase phrase = new Phrase(title,new com.lowagie.text.Font(com.lowagie.text.Font.TIMES_ROMAN, m_fontsize, com.lowagie.text.Font.NORMAL));
				float xp = (X1[i]+X2[i])/2;
				// The title baseline sits one font size below the image's bottom edge, centred on
				// the cell.
				float yp = ybottom-m_fontsize;
				ColumnText.showTextAligned(cb, com.lowagie.text.Phrase.ALIGN_CENTER, phrase, xp, yp, 0);
			}
	    }
	    catch (Exception e) {}

	}
}
