package zalnelix;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.RadioCheckField;

/**
 * A RadioCheckField whose check mark can be any one character of the symbol font. After
 * SetWangShapeChar, setCheckType still chooses the font and type but the mark drawn is that
 * character instead of the type's own.
 */
public class WangRadioCheckField extends RadioCheckField {
	private String wangShapeChar = null;

	public WangRadioCheckField(PdfWriter writer, Rectangle box, String fieldName, String onValue) {
		super(writer, box, fieldName, onValue);
	}

	public void SetWangShapeChar(String shapeChar) {
		wangShapeChar = shapeChar;
		setText(shapeChar);
	}

	public void setCheckType(int checkType) {
		super.setCheckType(checkType);
		if (wangShapeChar != null) {
			setText(wangShapeChar);
		}
	}
}
