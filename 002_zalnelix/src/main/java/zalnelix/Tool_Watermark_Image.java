/*
 * Stamps one image onto every page of a PDF and writes the result to a new file. Action reads all
 * its settings from the newline-separated inputData through Tool_Token, in a fixed order. It then
 * opens the source with its password and stamps each page through PdfStamper. For each page it
 * works out the crop box origin and size as displayed after the page's rotation, scales and
 * rotates the image, and places it at the edge offsets or at the page centre. It can also add a
 * link over the image, and returns "1" on success or an error message string.
 */
package zalnelix;

import com.lowagie.text.Image;
import com.lowagie.text.pdf.PdfAction;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import java.io.FileOutputStream;

public class Tool_Watermark_Image {
    String inputData = "";
    String outputData;

    String m_FilePathName;
    String m_FilePassWord;

    String m_ImagePathName;

    /**
     * Scale factors are percentages; 100 keeps the image's plain size.
     */
    float m_scale_width;
    float m_scale_height;

    float m_deg_rotate;
    /**
     * A value of 1 centres the image on the page and ignores the edge offsets; any other value
     * places it using them.
     */
    int m_center_flag;

    float m_edge_left;
    float m_edge_bottom;

    /**
     * A value of 0 draws under the page content; any other value draws over it.
     */
    int m_order;

    String m_URL;

    String m_SavePathName;

    int registerFlag = 0;

    public Tool_Watermark_Image(String inputData) {
        this.inputData = inputData;
    }

    /**
     * The fields must appear in exactly this read order. A malformed numeric field throws
     * NumberFormatException here, before the try, so it reaches the caller instead of becoming an
     * error string.
     */
    public String Action() {
        this.outputData = "";
        Tool_Token token = new Tool_Token();
        token.posNewline = 0;
        m_FilePathName = token.Process_Int_to_Unicode(token.Token_Newline(inputData)); //source file
        m_FilePassWord = token.Process_Int_to_Unicode(token.Token_Newline(inputData)); //source file password

        m_ImagePathName = token.Process_Int_to_Unicode(token.Token_Newline(inputData)); //image path

        m_scale_width = Float.valueOf(token.Token_Newline(inputData));
        m_scale_height = Float.valueOf(token.Token_Newline(inputData));

        m_deg_rotate = Float.valueOf(token.Token_Newline(inputData));

        m_center_flag = Integer.parseInt(token.Token_Newline(inputData));

        m_edge_left = Float.valueOf(token.Token_Newline(inputData));
        m_edge_bottom = Float.valueOf(token.Token_Newline(inputData));

        m_order = Integer.parseInt(token.Token_Newline(inputData));

        m_URL = token.Process_Int_to_Unicode(token.Token_Newline(inputData));
        m_SavePathName = token.Process_Int_to_Unicode(token.Token_Newline(inputData)); //Save Path

        registerFlag = Integer.parseInt(token.Token_Newline(inputData));

        PdfReader reader = null;
        PdfContentByte cb = null;
        PdfStamper stamp = null;
        FileOutputStream fos = null;
        try {

            reader = new PdfReader(m_FilePathName, m_FilePassWord.getBytes());
            Wang.SetProducer(reader, "PDFill: Free PDF Writer and Tools");

            reader.consolidateNamedDestinations();
            int cntPages = reader.getNumberOfPages();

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
                // For 90 and 270 degree pages, width and height are swapped so that wPage and
                // hPage describe the page as displayed.
                if (reader.getPageRotation(ip) == 0 || reader.getPageRotation(ip) == 180) {
                    wPage = reader.getCropBox(ip).getWidth();
                    hPage = reader.getCropBox(ip).getHeight();
                } else if (reader.getPageRotation(ip) == 90 || reader.getPageRotation(ip) == 270) {
                    hPage = reader.getCropBox(ip).getWidth();
                    wPage = reader.getCropBox(ip).getHeight();
                }

                float ax = 0;
                float ay = 0;
                // ax, ay is the crop box's lower-left corner in displayed coordinates. On a 90
                // degree page, for example, it comes from the crop box bottom and from the
                // distance of the crop box's right edge from the media width.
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

                float ax1 = m_edge_left + ax;
                float ay1 = m_edge_bottom + ay;

                Image im = Image.getInstance(m_ImagePathName);

                double pi = 3.141592653589793;
                // Scaled size in points: a 200 by 100 image at 50 and 50 percent gives W 100 and H
                // 50.
                double W = im.getPlainWidth() * m_scale_width / 100.0;
                double H = im.getPlainHeight() * m_scale_height / 100.0;

                // Len and rad0 are the length and angle of the diagonal, used to place the rotated
                // top-right corner.
                double Len = Math.sqrt(W * W + H * H);
                double rad0 = Math.asin(H / Len);
                double rad = m_deg_rotate / 180.0 * pi;

                // corners of the scaled image rotated about its lower-left corner
                double x1 = 0;
                double y1 = 0;
                double x2 = W * Math.cos(rad);
                double y2 = W * Math.sin(rad);
                double x3 = Len * Math.cos(rad0 + rad);
                double y3 = Len * Math.sin(rad0 + rad);
                double x4 = H * Math.cos(pi / 2.0 + rad);
                double y4 = H * Math.sin(pi / 2.0 + rad);

                // The axis-aligned bounding box of the four rotated corners gives the area the
                // turned image occupies.
                double xmin = Math.min(x1, x2);
                xmin = Math.min(xmin, x3);
                xmin = Math.min(xmin, x4);
                double xmax = Math.max(x1, x2);
                xmax = Math.max(xmax, x3);
                xmax = Math.max(xmax, x4);
                double ymin = Math.min(y1, y2);
                ymin = Math.min(ymin, y3);
                ymin = Math.min(ymin, y4);
                double ymax = Math.max(y1, y2);
                ymax = Math.max(ymax, y3);
                ymax = Math.max(ymax, y4);

                // Because xc and yc are box midpoints, dx and dy come out as half the bounding box
                // width and height.
                double xc = (xmin + xmax) / 2.0;
                double yc = (ymin + ymax) / 2.0;

                double dx = xc - xmin;
                double dy = yc - ymin;

                // Worked case: W 100, H 50 at 90 degrees gives xmin -50, xmax 0, ymin 0, ymax 100,
                // so dx 25 and dy 50. On a 600 by 800 page with origin 0 this yields ax1 275 and
                // ay1 350, so the box centre lands at 300, 400.
                if (m_center_flag == 1) {
                    ax1 = wPage / 2 + ax - (float) dx;
                    ay1 = hPage / 2 + ay - (float) dy;
                }

                im.setAbsolutePosition(ax1, ay1);
                im.setRotationDegrees(m_deg_rotate);
                im.scalePercent(m_scale_width, m_scale_height);
                cb.addImage(im);

                // Only a URL longer than one character gets a link. The clickable rectangle is the
                // rotated bounding box starting at (ax1, ay1).
                if (m_URL.length() > 1) {
                    PdfAction action = new PdfAction(m_URL);
                    cb.setAction(action, ax1, ay1, ax1 + (float) (xmax - xmin), ay1 + (float) (ymax - ymin));
                }
            }

            stamp.close();

            return "1";

        } catch (Exception e) {
            // On failure the stream and reader are closed and the exception text is returned
            // instead of thrown; an exception while closing the stream is ignored.
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e2) {
                }
            }
            if (reader != null) {
                reader.close();
            }
            return "Error Message:" + e.getMessage();
        }
    }
}
