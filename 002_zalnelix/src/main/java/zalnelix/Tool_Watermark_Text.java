/*
 * Stamps a text string across every page of a PDF and writes the result to a new file. Action
 * reads its settings in a fixed order from the newline-separated inputData through Tool_Token and
 * opens the source with its password. For each page it fits the text into a box inset 10% from the
 * displayed crop box edges. The font size is chosen so the text spans the box horizontally,
 * vertically or along its diagonal, and the text is drawn centred in the box with the chosen
 * colour, style and render mode. It returns "1" on success or an error message string, and deletes
 * the partial output file if stamping fails.
 */
package zalnelix;

import com.lowagie.text.Chunk;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class Tool_Watermark_Text {
    String inputData = "";
    String outputData;

    String m_FilePathName;
    String m_FilePassWord;

    String m_FontsDir;
    String m_text_string;

    /**
     * Layout 0 is horizontal, 1 is vertical and 2 runs along the diagonal; any other value keeps
     * 12 points with no rotation.
     */
    int m_text_layout;
    /**
     * Draw type 0 fills, 1 strokes, 2 fills and strokes, and 3 is invisible.
     */
    int m_draw_type;

    String m_fontName;
    String m_fontFileName;

    int m_fontencode = 0;   //0      /* standard */
    //1      /* unicode */

    int m_fontstyle = 0;   //0      /* plain */
    //1      /* bold */
    //2      /* italic */
    //3      /* bolditalic */
    int m_fontcolor_r;
    int m_fontcolor_g;
    int m_fontcolor_b;

    int m_strokecolor_r;
    int m_strokecolor_g;
    int m_strokecolor_b;
    float m_stroke_percent;

    int m_order;

    String m_SavePathName;

    int registerFlag = 0;

    public Tool_Watermark_Text(String inputData) {
        this.inputData = inputData;
    }

    /**
     * Numeric fields are parsed before the try, so a malformed one throws NumberFormatException to
     * the caller rather than returning an error string.
     */
    public String Action() {
        this.outputData = "";
        Tool_Token token = new Tool_Token();
        token.posNewline = 0;
        m_FilePathName = token.Process_Int_to_Unicode(token.Token_Newline(inputData)); //source file
        m_FilePassWord = token.Process_Int_to_Unicode(token.Token_Newline(inputData)); //source file password
        m_FontsDir = token.Process_Int_to_Unicode(token.Token_Newline(inputData));
        m_text_string = token.Process_Int_to_Unicode(token.Token_Newline(inputData));
        m_text_layout = Integer.parseInt(token.Token_Newline(inputData));
        m_draw_type = Integer.parseInt(token.Token_Newline(inputData));
        m_fontName = token.Process_Int_to_Unicode(token.Token_Newline(inputData));
        m_fontFileName = token.Process_Int_to_Unicode(token.Token_Newline(inputData));

        m_fontencode = Integer.parseInt(token.Token_Newline(inputData));
        m_fontstyle = Integer.parseInt(token.Token_Newline(inputData));
        m_fontcolor_r = Integer.parseInt(token.Token_Newline(inputData));
        m_fontcolor_g = Integer.parseInt(token.Token_Newline(inputData));
        m_fontcolor_b = Integer.parseInt(token.Token_Newline(inputData));
        m_strokecolor_r = Integer.parseInt(token.Token_Newline(inputData));
        m_strokecolor_g = Integer.parseInt(token.Token_Newline(inputData));
        m_strokecolor_b = Integer.parseInt(token.Token_Newline(inputData));
        // The stroke setting is read as a percentage and kept as a fraction, so an input of 5
        // becomes 0.05.
        m_stroke_percent = (0.01F) * Float.valueOf(token.Token_Newline(inputData));

        m_order = Integer.parseInt(token.Token_Newline(inputData));

        m_SavePathName = token.Process_Int_to_Unicode(token.Token_Newline(inputData)); //Save Path

        registerFlag = Integer.parseInt(token.Token_Newline(inputData));

        try {
            PdfReader reader = null;
            PdfContentByte cb = null;
            PdfStamper stamp = null;
            ByteArrayOutputStream baos = null;

            reader = new PdfReader(m_FilePathName, m_FilePassWord.getBytes());
            Wang.SetProducer(reader, "PDFill: Free PDF Writer and Tools");

            reader.consolidateNamedDestinations();
            int cntPages = reader.getNumberOfPages();

            FileOutputStream fos = null;
            // The inner try cleans up the output file and the reader on failure, then rethrows so
            // the outer catch turns the exception into the returned message.
            try {
                fos = new FileOutputStream(m_SavePathName);
                stamp = new PdfStamper(reader, fos);

            for (int ip = 1; ip <= cntPages; ip++) //page
            {
                if (m_order == 0) { //0:underlay 1:overlay
                    cb = stamp.getUnderContent(ip);
                } else {
                    cb = stamp.getOverContent(ip);
                }

                float wPage = 0;
                float hPage = 0;
                // Same rotation handling as the image tool: these are the displayed width and
                // height, followed by the crop box origin in displayed coordinates.
                if (reader.getPageRotation(ip) == 0 || reader.getPageRotation(ip) == 180) {
                    wPage = reader.getCropBox(ip).getWidth();
                    hPage = reader.getCropBox(ip).getHeight();
                } else if (reader.getPageRotation(ip) == 90 || reader.getPageRotation(ip) == 270) {
                    hPage = reader.getCropBox(ip).getWidth();
                    wPage = reader.getCropBox(ip).getHeight();
                }

                float ax = 0;
                float ay = 0;
                if (reader.getPageRotation(ip) == 0) {
                    ax = reader.getCropBox(ip).getLeft();
                    ay = reader.getCropBox(ip).getBottom();
                } else if (reader.getPageRotation(ip) == 90) {
                    ax = reader.getCropBox(ip).getBottom();
                    ay = reader.getPageSize(ip).getWidth() - reader.getCropBox(ip).getRight();
                } else if (reader.getPageRotation(ip) == 180) {
                    ax = reader.getPageSize(ip).getWidth() - reader.getCropBox(ip).getRight();
                    ay = reader.getPageSize(ip).getHeight() - reader.getCropBox(ip).getTop();
                } else if (reader.getPageRotation(ip) == 270) {
                    ax = reader.getPageSize(ip).getHeight() - reader.getCropBox(ip).getTop();
                    ay = reader.getCropBox(ip).getLeft();
                }

                // Each side is inset by 10%: a 600 by 800 page at origin 0 gives ax1 60, ax2 540,
                // ay1 80 and ay2 720.
                float adj = 0.1F;
                float ax1 = ax + wPage * adj;
                float ax2 = ax + wPage - wPage * adj;
                float ay1 = ay + hPage * adj;
                float ay2 = ay + hPage - hPage * adj;

                // 设置字体文件路径和名称, 字符集编码
                String filePathname = m_fontFileName;
                // A name without a drive prefix such as C:\ is appended directly to m_FontsDir, so
                // that directory string must end with a separator.
                if (filePathname.indexOf(":\\") < 0) {
                    filePathname = m_FontsDir + m_fontFileName;
                }

                BaseFont bf;
                // Encoding 0 uses CP1252 without embedding the font. Any other value uses
                // Identity-H with the font embedded, so characters outside CP1252 can be shown.
                if (m_fontencode == 0) {
                    bf = BaseFont.createFont(filePathname, BaseFont.CP1252, BaseFont.NOT_EMBEDDED);
                } else {
                    bf = BaseFont.createFont(filePathname, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
                }

                //动态调整文字大小，使文字在要求的空间范围abcd内
                float m_fontSize = 12;
                float deg = 0;
                float textlength_12 = bf.getWidthPoint(m_text_string, m_fontSize);
                if (m_text_layout == 0) {
                    m_fontSize = m_fontSize * (ax2 - ax1) / textlength_12;
                    deg = 0;
                } else if (m_text_layout == 1) {
                    m_fontSize = m_fontSize * (ay2 - ay1) / textlength_12;
                    deg = 90;
                } else if (m_text_layout == 2) {
                    m_fontSize = (float) (m_fontSize * Math.sqrt((ax2 - ax1) * (ax2 - ax1) + (ay2 - ay1) * (ay2 - ay1)) / textlength_12);
                    deg = (float) (180.0 / Math.PI * Math.asin((ay2 - ay1) / Math.sqrt((ax2 - ax1) * (ax2 - ax1) + (ay2 - ay1) * (ay2 - ay1))));
                }

                float ascent = bf.getFontDescriptor(BaseFont.ASCENT, m_fontSize);
                float descent = bf.getFontDescriptor(BaseFont.DESCENT, m_fontSize);

                float leading = 0;

                Color fontcolor = new Color(m_fontcolor_r, m_fontcolor_g, m_fontcolor_b);
                Color strokecolor = new Color(m_strokecolor_r, m_strokecolor_g, m_strokecolor_b);

                // Style values outside 0 to 3 stay normal.
                int style = Font.NORMAL;
                if (m_fontstyle == 0) {
                    style = Font.NORMAL;
                } else if (m_fontstyle == 1) {
                    style = Font.BOLD;
                } else if (m_fontstyle == 2) {
                    style = Font.ITALIC;
                } else if (m_fontstyle == 3) {
                    style = Font.BOLDITALIC;
                }

                Font font = new Font(bf, m_fontSize, style, fontcolor);

                Chunk chunk = new Chunk(m_text_string, font);

                // Stroke width scales with the font size, so 0.05 of 24 points is 1.2. A draw type
                // outside 0 to 3 leaves the chunk's render mode unset.
                if (m_draw_type == 0) {
                    chunk.setTextRenderMode(PdfContentByte.TEXT_RENDER_MODE_FILL, m_stroke_percent * m_fontSize, strokecolor);
                } else if (m_draw_type == 1) {
                    chunk.setTextRenderMode(PdfContentByte.TEXT_RENDER_MODE_STROKE, m_stroke_percent * m_fontSize, strokecolor);
                } else if (m_draw_type == 2) {
                    chunk.setTextRenderMode(PdfContentByte.TEXT_RENDER_MODE_FILL_STROKE, m_stroke_percent * m_fontSize, strokecolor);
                } else if (m_draw_type == 3) {
                    chunk.setTextRenderMode(PdfContentByte.TEXT_RENDER_MODE_INVISIBLE, m_stroke_percent * m_fontSize, strokecolor);
                }

                Phrase phrase5 = new Phrase(0, chunk);
                // The anchor is the box centre shifted half the ascent perpendicular to the
                // baseline, toward the glyph bottoms, so the text sits visually centred. At 0
                // degrees yp is the centre minus ascent/2; at 90 degrees xp is the centre plus
                // ascent/2.
                float xp = (float) ((ax1 + ax2) / 2.0F + ascent / 2.0F * Math.sin(deg / 180.0F * Math.PI));
                float yp = (float) ((ay1 + ay2) / 2.0F - ascent / 2.0F * Math.cos(deg / 180.0F * Math.PI));
                // ALIGN_CENTER centres the text on (xp, yp) along its rotated baseline.
                ColumnText.showTextAligned(cb, Element.ALIGN_CENTER, phrase5, xp, yp, deg);
            }

            stamp.close();
            } catch (Exception e) {
                // The partly written output is closed and deleted before the reader is closed and
                // the exception rethrown; an exception from this cleanup also ends in the outer
                // catch.
                if (fos != null) {
                    fos.close();
                    new File(m_SavePathName).delete();
                }
                reader.close();
                throw e;
            }

            return "1";

        } catch (Exception e) {
            return "Error Message:" + e.getMessage();
        }
    }
}
