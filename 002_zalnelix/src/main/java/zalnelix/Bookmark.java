/*
 * Holds one bookmark's title, style, colour and target, parsed from a comma-separated record. The
 * parsing constructor first reads seven common fields: action type, open flag, style, three colour
 * components, and title. It then reads, in fixed order, only the extra fields that the action type
 * and page type call for. The no-argument constructor leaves every field at its default.
 */
package zalnelix;

public class Bookmark {

	public String title="";
	public int openflag=0;
	public int style_bookmark=0;
	public int rbk=-1;
	public int gbk=-1;
	public int bbk=-1;
	//++++++++
	public int action_type=0;//hyperlink=0;page=1;document=2;webサイトリンク = 3;実行=4;
	//---------action_type = 1 or 2--------------------
	public int page_type=0;
    public int       page_number       = 1;
    //if action_type= 2, then the bookmark address can be a PDF page
    public String PDF_Path = "";
    //if NewWindow ==1, then it is another window
    public int    NewWindow = 0;
    //-----------------------------------
	public float  page_left = 0;
	public float  page_right = 0;
	public float  page_top = 0;
	public float  page_bottom = 0;
	public float  page_zoom = 0;
	public float  page_width = 0;
	public float  page_height = 0;
	String URL = "";
	String LaunchFile = "";
	Tool_Token token = new Tool_Token();
	public Bookmark(String textString){
		// The cursor is reset so parsing starts at the beginning of textString. Each Token_Comma
		// call moves it forward, so the order of the reads below must match the record.
		token.posComma =0;
		action_type=(Integer.parseInt(token.Token_Comma(textString)));
		openflag=(Integer.parseInt(token.Token_Comma(textString)));
		style_bookmark=(Integer.parseInt(token.Token_Comma(textString)));
		rbk=(Integer.parseInt(token.Token_Comma(textString)));
		gbk=(Integer.parseInt(token.Token_Comma(textString)));
		bbk=(Integer.parseInt(token.Token_Comma(textString)));
		title=(token.Process_Int_to_Unicode(token.Token_Comma(textString)));
		//----
		if (action_type==0){}//hyper
		else if (action_type==1 || action_type==2){
			page_type=(Integer.parseInt(token.Token_Comma(textString)));
			page_number=(Integer.parseInt(token.Token_Comma(textString)));
			// page_type picks which view values follow: 0 none, 1 width, 2 height, 3 left, top and
			// zoom, 4 left, top, right and bottom. For example, page type 3 followed by 10,700,1.5
			// gives page_left 10, page_top 700 and page_zoom 1.5.
			if (page_type==0){}
			else if (page_type==1){page_width=(Float.parseFloat(token.Token_Comma(textString)));}
			else if (page_type==2){page_height=(Float.parseFloat(token.Token_Comma(textString)));}
			else if (page_type==3){
				page_left=(Float.parseFloat(token.Token_Comma(textString)));
				page_top=(Float.parseFloat(token.Token_Comma(textString)));
				page_zoom=(Float.parseFloat(token.Token_Comma(textString)));
			}
			else if (page_type==4)
			{
				page_left=(Float.parseFloat(token.Token_Comma(textString)));
				page_top=(Float.parseFloat(token.Token_Comma(textString)));
				page_right=(Float.parseFloat(token.Token_Comma(textString)));
				page_bottom=(Float.parseFloat(token.Token_Comma(textString)));
			}
			//a bookmark into another PDF document
			if (action_type == 2) {
				PDF_Path = (token.Process_Int_to_Unicode(token.Token_Comma(textString)));
				NewWindow= (Integer.parseInt(token.Token_Comma(textString)));
			}
		}//1 page, 2 document
		else if (action_type==3){
			// Types 3 and 4 read one more field after the title, and type 0 reads none.
			URL=(token.Process_Int_to_Unicode(token.Token_Comma(textString)));
		}//3 Web site link
		else if (action_type==4){//file to be launched.
			LaunchFile=(token.Process_Int_to_Unicode(token.Token_Comma(textString)));
		}
	}
	public Bookmark() {
		
	} 
	
}
