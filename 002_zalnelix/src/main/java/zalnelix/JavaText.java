package zalnelix;

import com.lowagie.text.Image;

import java.awt.Color;

/**
 * One item of a page-editor request (tool 1002): a text, check mark, image, line, shape, comment
 * or new form field. FillPage's Create_ parsers fill the fields from one comma line; the fields
 * follow the order in which those parsers first read them. Colours parsed as negative stay null.
 */
public class JavaText {

	// Text lines (types 0 and 1), read by Create_Single_Multiple_Line_Text
	public int textType = 0;
	public int pageIndexNumber = 0;
	public Color color = Color.black;
	public Color color_white_out = null;
	public Color color_highlight = null;
	public Color color_border = Color.black;
	public int boldFlag = 0;
	public int underLine = 0;
	public int strikeThrough = 0;
	public int fontEncode = 0;
	public int fontEnbed = 0;
	public int underContent = 0;
	public int rightToLeft = 0;
	public int textAlignVertical = 0;
	public int check_draw_shape = 0;
	public String border_Style_str = "";
	public int stroke_type = 0;
	public Color color_stroke = Color.black;
	public float fontSize = 0f;
	public float color_hightlight_trans = 0f;
	public float color_trans = 0f;
	public float border_size = 0f;
	public float rotate_deg = 0f;
	public float stoke_percent_font = 0f;
	public float x_Margin1 = 0f;
	public float x_Margin2 = 0f;
	public float y_Margin1 = 0f;
	public float y_Margin2 = 0f;
	public String fontFileName = "";
	public int styleFlag = 0;
	public String url_string = "";
	public String action_string = "";
	public float y0 = 0f;
	public float x1 = 0f;
	public float y1 = 0f;
	public float x2 = 0f;
	public float y2 = 0f;
	public float lineSpacing = 0f;
	public float firstLineIndent = 0f;
	public int textAlign = 0;
	public String textString = "";

	// Lines, arrows and curves (types 4 and 14), read by Create_LineArrow
	public int border_style = 0;
	public int arrow_style_begin = 0;
	public int arrow_style_end = 0;
	public int arrow_size_begin = 0;
	public int arrow_size_end = 0;
	public String points_string = "";
	public int curve_points_count = 0;
	public int curve_close_flag = 0;
	public int curve_type = 0;
	public int cloud_Inside = 0;
	public float[] curve_points_X = new float[0];
	public float[] curve_points_Y = new float[0];
	public int[] curve_flags = new int[0];
	public int form_op_readonly = 0;
	public String form_name = "";
	public String form_tooltip = "";

	// Images (type 3), read by Create_Image; image is loaded by FillPage, shared per path
	public String image_pathname = "";
	public Image image = null;

	// Comments (types 7 to 13), read by Create_Comment_Text
	public int form_visible = 0;

	// Text fields (type 100), read by Create_Form_Field_Text
	public int form_fields_count = 0;
	public int form_text_multi = 0;
	public int form_maxlen = 0;
	public int form_op_scrolllongtext = 0;
	public int form_op_password = 0;
	public int form_op_required = 0;
	public int form_op_nospellcheck = 0;
	public int form_op_fileselect = 0;
	public String form_default_value = "";

	// Combo and list boxes (types 103 and 104), read by Create_Form_Field_Combo_List_Box
	public int form_combo_edit = 0;
	public String form_combo_items = "";
	public String form_combo_exports = "";

	// Check boxes and radio buttons (types 101 and 102), read by Create_Form_Field_Check_Radio;
	// form_used_flag is set to 1 once the widget has been joined to its field
	public int form_used_flag = 0;
	public int form_button_allow_unchecked = 0;
	public String form_CheckAllValue = "";

	public JavaText() {
	}

	/**
	 * Display items of a combo or list box. They travel newline-separated with no trailing
	 * newline, the same form Tool_Read_Form writes for choice fields. An empty string gives none.
	 */
	public String[] GetComboItems() {
		return SplitLines(form_combo_items);
	}

	/** Export values of a combo or list box, one per display item, in the same form. */
	public String[] GetComboExports() {
		return SplitLines(form_combo_exports);
	}

	private static String[] SplitLines(String list) {
		if (list == null || list.length() == 0) {
			return new String[0];
		}
		return list.split("\n", -1);
	}
}
