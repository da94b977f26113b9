/*
 * Splits a PDF according to a newline-separated request, writes the result files, and returns "1"
 * on success or an error message. Action decodes the request fields and opens the source, using
 * the password if one is given. It then records the pages named in the comma list twice: as a flag
 * per page and as an ordered list of page numbers. Those two arrays drive every later step.
 * Bookmarks for unselected pages are dropped and the rest are renumbered. Then either one combined
 * file or one file per listed page is written, plus an optional file holding the unselected pages.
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
import com.lowagie.text.pdf.SimpleBookmark;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings("unchecked")
public class Tool_Split {
	String inputData;
	String FilePathName;
	String FilePassWord;
	String pdfPagesSelection;
	String saveFilePathName;
	int keepBookmark;
	int registerFlag;
	String outputData;
	int SplitEachPageFlag=0;
	int OtherPagesFlag=0;
	String OtherPagesSelection="";

	public Tool_Split(String inputData)
	{
		this.inputData=inputData;
	}
	//-End of  Constructor  definition-------------------------------------------------
	public String Action()
	{
		outputData="";
		Tool_Token t2=new Tool_Token();
		// The tokenizer cursor must start at 0. Fields are read in a fixed order: source path,
		// password, page list, output path, bookmark flag and register flag; paths and password
		// arrive as four-hex-digit character codes.
		t2.posNewline=0;
		FilePathName=t2.Process_Int_to_Unicode(t2.Token_Newline(inputData));
		FilePassWord=t2.Process_Int_to_Unicode(t2.Token_Newline(inputData));
		pdfPagesSelection=t2.Token_Newline(inputData);
		saveFilePathName=t2.Process_Int_to_Unicode(t2.Token_Newline(inputData));
		keepBookmark=Integer.parseInt(t2.Token_Newline(inputData));
		registerFlag=Integer.parseInt(t2.Token_Newline(inputData));
		// The last two flags are optional; once the cursor reaches the end of the input they keep
		// their default of 0.
		if(t2.posNewline<inputData.length())
			SplitEachPageFlag=Integer.parseInt(t2.Token_Newline(inputData));
		if(t2.posNewline<inputData.length())
			OtherPagesFlag=Integer.parseInt(t2.Token_Newline(inputData));
		try
		{
			int iter = 0;
			int rotation = 0;
			Document document = null;
			PdfReader reader = null;
			PdfWriter writer = null;
			PdfContentByte cb = null;
			PdfCopy copier = null;
			PdfImportedPage page = null;
			PdfStamper stamp = null;
			// An empty password opens the file without one.
			if(FilePassWord.length()<1)
				reader = new PdfReader(FilePathName);
			else
				reader = new PdfReader(FilePathName, FilePassWord.getBytes());
			reader.consolidateNamedDestinations();
			int cntPage=reader.getNumberOfPages();
			// pArray1 holds a 0/1 flag per page index; pArray2 holds the accepted page numbers in
			// the order they were listed.
			int pArray1[]=new int[cntPage];
			int pArray2[]=new int[cntPage];
			for(int i=0;i<cntPage;i++) {pArray1[i]=0;pArray2[i]=0;}
			//read the selection.
			int cntOldPages=0;
			t2.posComma=0;
			// Entries outside 1..cntPage are skipped, and a non-numeric entry throws and ends in
			// the error return. With 5 pages, "3,1,9" sets pArray1[2] and pArray1[0], gives
			// pArray2 = {3,1} and cntOldPages = 2.
			while(t2.posComma>=0 && t2.posComma<pdfPagesSelection.length())
			{
				String csTmp=t2.Token_Comma(pdfPagesSelection);
				int iPage=Integer.parseInt(csTmp);
				if((iPage)>=1 && (iPage)<=cntPage)
				{
					pArray1[iPage-1]=1;
					// A page listed twice is counted twice. If more entries are accepted than the
					// file has pages, the array grows to hold them.
					if(cntOldPages>=pArray2.length)
						pArray2=Arrays.copyOf(pArray2, pArray2.length*2);
					pArray2[cntOldPages]=iPage;
					cntOldPages++;
				}
			}
			// With 5 pages and "3,1" this builds "2,4,5,"; the trailing comma is harmless because
			// the comma tokenizer stops at the end of the string.
			if(OtherPagesFlag==1)
			{
				OtherPagesSelection="";
				for(int i=0;i<cntPage;i++)
				{
					if(pArray1[i]==0)
					{
						OtherPagesSelection=OtherPagesSelection+""+(i+1)+",";
					}
				}
			}
			List bookmarks=null;
			if(keepBookmark==1)
				bookmarks=SimpleBookmark.getBookmark(reader);
			if(bookmarks!=null)
			{
			    // Bookmarks that point at an unselected page are removed, one page at a time.
			    for(int i=0;i<cntPage;i++)
			    {
			    	if(pArray1[i]==0)
			    		SimpleBookmark.eliminatePages(bookmarks, new int[] { i+1, i+1 });
			    }
				if (bookmarks != null) 
				{
		            int sizeBookmark=bookmarks.size();
		            if(sizeBookmark>0)
		            {
			            for(int i=0;i<cntOldPages;i++)
						{
				            // Moves the bookmarks of the i-th listed page to output position i+1;
				            // page 3 listed first shifts by 1-3 = -2, to page 1.
				            SimpleBookmark.shiftPageNumbers(bookmarks, i+1-pArray2[i], new int[] { pArray2[i], pArray2[i] });
						}
		            }
				}
			}
			if(SplitEachPageFlag==0)
			{
				PdfCopyFields copy = new PdfCopyFields(new FileOutputStream(saveFilePathName));
	            // The raw selection string is passed to the library as its page-range text.
	            copy.addDocument(reader,pdfPagesSelection);
				if (bookmarks != null) 
				{
		            int sizeBookmark=bookmarks.size();
		            if(sizeBookmark>0)
		                copy.setOutlines(bookmarks);
				}
	            copy.close();
			}
			else
			{
				for(int ii=0;ii<cntOldPages;ii++)
				{
					String iPage=""+pArray2[ii];
					// Drops the last four characters of the output path, so "out.pdf" and page 3
					// give "out 3.pdf"; a path shorter than four characters throws and ends in the
					// error return.
					String filePageName=saveFilePathName.substring(0, saveFilePathName.length()-4);
					filePageName=filePageName+" "+iPage+".pdf";
					PdfCopyFields copy1 = new PdfCopyFields(new FileOutputStream(filePageName));
		            copy1.addDocument(reader,iPage);
		            copy1.close();
				}
			}
			// Non-empty only when OtherPagesFlag was 1 and at least one page was left unselected.
			if(OtherPagesSelection.length()>0)
			{
				String filePageName=saveFilePathName.substring(0, saveFilePathName.length()-4);
				// "out.pdf" becomes "out_OtherPages.pdf".
				filePageName=filePageName+"_"+"OtherPages.pdf";
				PdfCopyFields copy1 = new PdfCopyFields(new FileOutputStream(filePageName));
	            copy1.addDocument(reader,OtherPagesSelection);
	            copy1.close();
			}
			reader.close();
			reader=null;
			return("1");
		}
		catch(Exception e)
		{
			// Any failure, from parsing to writing, is returned as text rather than thrown.
			return("Error Message:"+e.getMessage());
		}
	}
}
