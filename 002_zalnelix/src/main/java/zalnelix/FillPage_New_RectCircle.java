/*
 * Draws one vector shape per call onto a page of a PDF being stamped, with optional rotation,
 * transparency, dash pattern, fill colour and a clickable action. Add_RectCircle prepares the page
 * canvas, rotates it about the box centre and sets the pen through SetPenStyleandSize. It then
 * hands off to DrawRect_Type5, which picks one of the Draw_Rectangle_Shape methods for textType 5
 * or DrawCircle_Type6 for textType 6. Freeform shapes scale point lists from a design grid into
 * the box and turn them into smooth curves through AddSmallBezierCurve, DrawSmallBezierCurve and
 * GetCurveControlPoints_ManyPoints. Those three methods exchange data only through the shared
 * m_SmallPoints, m_FirstPoints and m_SecondPoints buffers.
 */
package zalnelix;

import com.lowagie.text.pdf.PdfAction;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfGState;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

public class FillPage_New_RectCircle {

    /**
     * Owner that supplies per-page origin offsets (m_page_ax, m_page_ay) and the token used to
     * build actions; Add_RectCircle dereferences it, so it must be set before drawing.
     */
    FillPage parentFillPage;

	public FillPage_New_RectCircle() {

		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
    /**
     * Only this constructor sets parentFillPage, so objects that will call Add_RectCircle are
     * built through it.
     */
    public FillPage_New_RectCircle(FillPage Temp_ParentFillPage) {
        parentFillPage = Temp_ParentFillPage;
    }

    float nx1, ny1, nx2, ny2;
    float[] XP = new float[20];
    float[] YP = new float[20];
    int NP1 = 0, NP2 = 0;

    //This section is used to get the intersection point of two lines....
    Point2D.Float GetPointfromLines(Point2D.Float P1, Point2D.Float P2,
                                    Point2D.Float P3, Point2D.Float P4) {

        // Solves for ua, the fraction along P1→P2 where it meets the infinite line P3→P4; e.g.
        // P1=(0,0), P2=(2,2), P3=(0,2), P4=(2,0) gives ua = (-4)/(-8) = 0.5, so the point is
        // (1,1). Parallel lines make the denominator zero, and the float division then yields
        // Infinity or NaN rather than throwing.
        double ua = ((P4.x - P3.x) * (P1.y - P3.y) - (P4.y - P3.y) * (P1.x - P3.x)) / ((P4.y - P3.y) * (P2.x - P1.x) - (P4.x - P3.x) * (P2.y - P1.y)); // equation 1
        float xc = (float) (P1.x + ua * (P2.x - P1.x));
        float yc = (float) (P1.y + ua * (P2.y - P1.y));
        return new Point2D.Float(xc, yc);

    }

    /**
     * Returns "1" on success or an "Error Message:" string built from any exception, so callers
     * must check the returned text rather than catch anything.
     */
    public String Add_RectCircle(PdfStamper stamp, JavaText Text_temp) {

        try {
            PdfWriter writer = stamp.getWriter();

            PdfContentByte cb = null;
            // pageIndexNumber is zero-based and indexes the origin arrays, while the stamper
            // counts pages from 1, hence the i + 1 below.
            int i = Text_temp.pageIndexNumber;
            float ax = parentFillPage.m_page_ax[i]; //The orignial point.
            float ay = parentFillPage.m_page_ay[i];

            // A value of 0 draws over the existing page content; any other value draws beneath it.
            if (Text_temp.underContent == 0) {
                cb = stamp.getOverContent(i + 1);
            } else {
                cb = stamp.getUnderContent(i + 1);
            }

            // Brackets the rotation, opacity, colours and dash settings so that none of them leak
            // into later drawing on the same page content.
            cb.saveState();
            //Set the transparency......
            if (Text_temp.color_trans != 0) {
                PdfGState gs = new PdfGState();
                // color_trans is a transparency fraction, turned into opacity here: 0.25 gives
                // 0.75 for both fill and stroke. At 0 no graphics state is added, which leaves the
                // content fully opaque.
                gs.setFillOpacity(1 - Text_temp.color_trans);
                gs.setStrokeOpacity(1 - Text_temp.color_trans);

                cb.setGState(gs);
            }

            // Box coordinates are stored relative to the page origin and are shifted into absolute
            // page space before any geometry is computed.
            float ax1 = Text_temp.x1 + ax;
            float ay1 = Text_temp.y1 + ay;
            float ax2 = Text_temp.x2 + ax;
            float ay2 = Text_temp.y2 + ay;

            // Degrees to radians, e.g. 90 becomes π/2. The rotation pivots on the box centre, so
            // the shape turns in place instead of swinging around the page origin.
            double ANG = (Text_temp.rotate_deg / (float) 180) * Math.PI;
            cb.transform(AffineTransform.getRotateInstance(ANG, (ax1 + ax2) / 2, (ay1 + ay2) / 2));
            // Fill starts as the border colour; DrawRect_Type5 and the shape methods switch it to
            // color_white_out when that is set.
            cb.setColorFill(Text_temp.color_border);
            cb.setColorStroke(Text_temp.color_border);
            SetPenStyleandSize(Text_temp, cb);
            //Decide which Style we should draw.
            DrawRect_Type5(ax1, ay1, ax2, ay2, Text_temp, cb);
            cb.restoreState();

            // "NO:0000" marks an element with no action. Any other string is handed to the
            // parent's token to build a PdfAction.
            if (Text_temp.action_string.compareTo("NO:0000") != 0) {
                PdfAction ac = parentFillPage.token.GetPdfAction(Text_temp.action_string, writer);
                if (ac != null) {
                    // Runs after restoreState, so the clickable area is the unrotated box (ax1,
                    // ay2) to (ax2, ay1) even when the drawing is rotated.
                    cb.setAction(ac, ax1, ay2, ax2, ay1);
                }
            }
            return "1";

        } catch (Exception ex) {

            return ("Error Message:" + ex.getMessage());
        }
    }

    private void jbInit() throws Exception {
    }

    public void SetPenStyleandSize(JavaText Text_temp, PdfContentByte cb) {
        // Dash patterns are only changed for a positive border width; styles outside 0–7 keep
        // whatever dash the canvas already has. Every pattern scales with border_size, e.g. style
        // 3 at size 2 gives 8 on, 6 off.
        if (Text_temp.border_size > 0) {

 //----------------------Set the line pattern.
            if (Text_temp.border_style == 0) {
                // Style 0 is a solid line with butt caps.
                cb.setLineDash(0);
                cb.setLineCap(0);
            }

            else if (Text_temp.border_style == 1) {
                // Zero-length dashes with round caps (cap style 1) render as dots spaced twice the
                // line width apart.
                cb.setLineDash(0, 2 * Text_temp.border_size, 0);
                cb.setLineCap(1);
            }

            else if (Text_temp.border_style == 2) {
                cb.setLineDash(Text_temp.border_size,
                               Text_temp.border_size, 0);

                cb.setLineCap(0);

            }

            else if (Text_temp.border_style == 3) {
                cb.setLineDash(4 * Text_temp.border_size,
                               3 * Text_temp.border_size, 0);

                cb.setLineCap(0);
            }

            else if (Text_temp.border_style == 4) {
                // Dash-dot pattern: on 4, off 3, on 1, off 3, all multiplied by the width, so size
                // 2 yields 8,6,2,6.
                float[] fArr = new float[] {
                        4, 3, 1, 3};
                fArr[0] *= Text_temp.border_size;
                fArr[1] *= Text_temp.border_size;
                fArr[2] *= Text_temp.border_size;
                fArr[3] *= Text_temp.border_size;
                cb.setLineDash(fArr, 0);
                cb.setLineCap(0);
            }

            else if (Text_temp.border_style == 5) {
                cb.setLineDash(8 * Text_temp.border_size,
                               3 * Text_temp.border_size, 0);

                cb.setLineCap(0);
            }

            else if (Text_temp.border_style == 6) {
                float[] fArr = new float[] {
                        8, 3, 1, 3};
                fArr[0] *= Text_temp.border_size;
                fArr[1] *= Text_temp.border_size;
                fArr[2] *= Text_temp.border_size;
                fArr[3] *= Text_temp.border_size;
                cb.setLineDash(fArr, 0);
                cb.setLineCap(0);
            }

            else if (Text_temp.border_style == 7) {
                // Dash-dot-dot: one long dash followed by two short ones, each separated by gaps
                // of 3 widths.
                float[] fArr = new float[] {
                        8, 3, 1, 3, 1, 3};
                fArr[0] *= Text_temp.border_size;
                fArr[1] *= Text_temp.border_size;
                fArr[2] *= Text_temp.border_size;
                fArr[3] *= Text_temp.border_size;
                fArr[4] *= Text_temp.border_size;
                fArr[5] *= Text_temp.border_size;
                cb.setLineDash(fArr, 0);
                cb.setLineCap(0);
            }
        }

        //---------------Set the border size......
        cb.setLineWidth(Text_temp.border_size);

        //----Set the pen's color....
        if (Text_temp.color_border != null) {
            cb.setColorStroke(Text_temp.color_border);
        }
    }
    /**
     * Draws a full ellipse inscribed in the box, or a partial arc or pie slice between x_Margin1
     * and x_Margin2, which are angles in degrees measured as directions from the centre.
     */
    public void DrawCircle_Type6(float x1, float y1, float x2, float y2, JavaText Text_temp, PdfContentByte cb) {
        // A span of exactly 360, such as 0 to 360, draws the whole ellipse and skips the angle
        // conversion.
        if (Math.abs(Text_temp.x_Margin2 - Text_temp.x_Margin1) == 360) {
            cb.ellipse(x1, y1, x2, y2);
        } else {
            float xc = (x1 + x2) / 2;
            float yc = (y1 + y2) / 2;
            // a and b are the half-width and half-height; b is positive only when y1 lies above
            // y2, which the rest of the file assumes.
            float a = (x2 - x1) / 2;
            float b = (y1 - y2) / 2;
            float A1 = 0, A2 = 0;
            float degA1 = 0, degA2 = 0;
            float tmpA = 0;
            if (Text_temp.x_Margin1 == 90 && Text_temp.x_Margin1 == 270) {
                tmpA = 90;
            } else {
                // Converts a direction angle θ into the ellipse's parametric angle t using tan t =
                // (a/b)·|tan θ|, giving a value in 0..π/2. E.g. a=100, b=50, θ=45° gives tan t =
                // 2, so t ≈ 63.4°.
                tmpA = (float) (Math.atan(a / b * Math.abs(Math.tan(Text_temp.x_Margin1 * Math.PI / 180))));
            }
            A1 = tmpA;
            // Moves the first-quadrant result into θ's quadrant: 135° becomes π − t, 225° becomes
            // π + t, and 315° becomes 2π − t. Angles up to 90° keep t unchanged.
            if (Text_temp.x_Margin1 > 90 && Text_temp.x_Margin1 <= 180) {
                A1 = (float) (Math.PI - tmpA);
            } else if (Text_temp.x_Margin1 > 180 && Text_temp.x_Margin1 <= 270) {
                A1 = (float) (Math.PI + tmpA);
            } else if (Text_temp.x_Margin1 > 270 && Text_temp.x_Margin1 <= 360) {
                A1 = (float) (2 * Math.PI - tmpA);
            }
            degA1 = (float) (A1 / Math.PI * 180);
            if (Text_temp.x_Margin2 == 90 && Text_temp.x_Margin2 == 270) {
                tmpA = 90;
            } else {
                tmpA = (float) (Math.atan(a / b * Math.abs(Math.tan(Text_temp.x_Margin2 * Math.PI / 180))));
            }
            A2 = tmpA;
            if (Text_temp.x_Margin2 > 90 && Text_temp.x_Margin2 <= 180) {
                A2 = (float) (Math.PI - tmpA);
            } else if (Text_temp.x_Margin2 > 180 && Text_temp.x_Margin2 <= 270) {
                A2 = (float) (Math.PI + tmpA);
            } else if (Text_temp.x_Margin2 > 270 && Text_temp.x_Margin2 <= 360) {
                A2 = (float) (2 * Math.PI - tmpA);
            }
            degA2 = (float) (A2 / Math.PI * 180);
            // A non-zero underLine draws a pie slice, with radii to the centre, instead of a bare
            // arc.
            if (Text_temp.underLine != 0) {
                // Start and end points of the arc on the ellipse, found from the parametric
                // angles; the radii are drawn to these points so that they meet the arc exactly.
                float xp1 = xc + (x2 - x1) / 2 * (float) Math.cos(A1);
                float yp1 = yc + (y1 - y2) / 2 * (float) Math.sin(A1);
                float xp2 = xc + (x2 - x1) / 2 * (float) Math.cos(A2);
                float yp2 = yc + (y1 - y2) / 2 * (float) Math.sin(A2);
                // The sector is filled as its own path inside saveState/restoreState, so the fill
                // colour stays local and the outline below is stroked separately over it.
                if (Text_temp.color_white_out != null) {
                    cb.saveState();
                    cb.setColorFill(Text_temp.color_white_out);
                    cb.arc(x1, y1, x2, y2, degA1, (degA2 - degA1));
                    cb.lineTo(xc, yc);
                    cb.lineTo(xp1, yp1);
                    cb.fill();
                    cb.restoreState();
                }
                // The outline runs from end point to centre to start point, then along the arc
                // from start to end, which brings it back to where it began.
                cb.moveTo(xp2, yp2);
                cb.lineTo(xc, yc);
                cb.lineTo(xp1, yp1);
                cb.arc(x1, y1, x2, y2, degA1, (degA2 - degA1));
                cb.stroke();
            } else {
                // Only the arc is added here; DrawRect_Type5 strokes or fills it afterwards.
                cb.arc(x1, y1, x2, y2, degA1, (degA2 - degA1));
            }
        }
    }

    public void Draw_Rectangle_Shape0(float x1, float y1, float x2, float y2, JavaText Text_temp, PdfContentByte cb) {
        // fontSize doubles as the corner radius: below 0.001 a square-cornered rectangle is drawn,
        // otherwise a rounded one. The lower-left corner is (x1, y2) and the height is y1 − y2, so
        // y1 is the top.
        if (Text_temp.fontSize < 0.001f) {
            cb.rectangle(x1, y2, x2 - x1, y1 - y2);
        } else {
            cb.roundRectangle(x1, y2, x2 - x1, y1 - y2, Text_temp.fontSize);
        }
    }

    /**
     * Isosceles triangle with the apex at the top centre and the base along y2. closePath in
     * DrawRect_Type5 adds the third side, so only three vertices are emitted.
     */
    public void Draw_Rectangle_Shape1(float x1, float y1, float x2, float y2, PdfContentByte cb) {
        cb.moveTo((x1 + x2) / 2, y1);
        cb.lineTo(x1, y2);
        cb.lineTo(x2, y2);
    }
    // 示例一个绘制为三角形的代码。
    public void Draw_Rectangle_Shape2(float x1, float y1, float x2, float y2, PdfContentByte cb) {
        // Right angle at (x1, y2); the hypotenuse comes from the closing segment back to (x1, y1).
        cb.moveTo(x1, y1);
        cb.lineTo(x1, y2);
        cb.lineTo(x2, y2);
    }

    /**
     * Diamond whose four vertices are the midpoints of the box edges.
     */
    public void Draw_Rectangle_Shape3(float x1, float y1, float x2, float y2, PdfContentByte cb) {
        cb.moveTo((x1 + x2) / 2, y1);
        cb.lineTo(x1, (y1 + y2) / 2);
        cb.lineTo((x1 + x2) / 2, y2);
        cb.lineTo(x2, (y1 + y2) / 2);
    }

    public void Draw_Rectangle_Shape4(float x1, float y1, float x2, float y2, PdfContentByte cb) {
        // The five vertices are fractions of the box: a1 and b1 place the two side vertices, a2
        // and b2 the two bottom ones, mirrored left to right. For a 100×100 box at the origin, the
        // left side vertex lands at (2.447, 34.549).
        float a1 = (float) (0.02447);
        float b1 = (float) (0.34549);

        float a2 = (float) (0.2061);
        float b2 = (float) (0.09549);
        cb.moveTo((x1 + x2) / 2, y1);
        cb.lineTo(x1 + (x2 - x1) * a1, y1 + (y2 - y1) * b1);
        cb.lineTo(x1 + (x2 - x1) * (a2), y2 - (y2 - y1) * (b2));
        cb.lineTo(x2 - (x2 - x1) * (a2), y2 - (y2 - y1) * (b2));
        cb.lineTo(x2 - (x2 - x1) * (a1), y1 + (y2 - y1) * b1);
    }

    public void Draw_Rectangle_Shape5(float x1, float y1, float x2, float y2, PdfContentByte cb) {
        // Hexagon with its left and right vertices at mid-height and the other four inset by a =
        // 0.25 of the width and b of the height from the top and bottom edges.
        float a = (float) (0.25);
        float b = (float) (0.066987);
        cb.moveTo(x1 + (x2 - x1) * a, y1 + (y2 - y1) * b);
        cb.lineTo(x1, (y1 + y2) / 2);
        cb.lineTo(x1 + (x2 - x1) * (a), y2 - (y2 - y1) * b);
        cb.lineTo(x2 - (x2 - x1) * (a), y2 - (y2 - y1) * (b));
        cb.lineTo(x2, (y1 + y2) / 2);
        cb.lineTo(x2 - (x2 - x1) * (a), y1 + (y2 - y1) * b);
    }
    public void Draw_Rectangle_Shape6(float x1, float y1, float x2, float y2, PdfContentByte cb) {
        // Arrow pointing toward x1: the tip is at mid-height, the head takes a = 0.4 of the width,
        // and the shaft is inset b = 0.25 of the height from the top and bottom.
        float a = (float) (0.4);
        float b = (float) (0.25);

   //Draw a Irregualr Polygon.
              cb.moveTo(x1, y1 + (y2 - y1) / 2);
              cb.lineTo(x1 + (x2 - x1) * a, y2);
              cb.lineTo(x1 + (x2 - x1) * (a), y2 - (y2 - y1) * (b));
              cb.lineTo(x2, y2 - (y2 - y1) * (b));
              cb.lineTo(x2, y1 + (y2 - y1) * b);
              cb.lineTo(x1 + (x2 - x1) * (a), y1 + (y2 - y1) * b);
              cb.lineTo(x1 + (x2 - x1) * (a), y1);
    }

    public void Draw_Rectangle_Shape7(float x1, float y1, float x2, float y2, PdfContentByte cb) {
        // Mirror of shape 6: the same outline with the tip at x2 and the shaft running back toward
        // x1.
        float a = (float) (0.4);
        float b = (float) (0.25);
              cb.moveTo(x2, y1 + (y2 - y1) / 2);
              cb.lineTo(x2 - (x2 - x1) * a, y2);
              cb.lineTo(x2 - (x2 - x1) * (a), y2 - (y2 - y1) * b);
              cb.lineTo(x1, y2 - (y2 - y1) * (b));
              cb.lineTo(x1, y1 + (y2 - y1) * b);
              cb.lineTo(x2 - (x2 - x1) * (a), y1 + (y2 - y1) * b);
              cb.lineTo(x2 - (x2 - x1) * (a), y1);
    }

    public void Draw_Rectangle_Shape8(float x1, float y1, float x2, float y2, PdfContentByte cb) {
        // Arrow pointing toward y1: the head spans the full width down to b = 0.4 of the height,
        // and the shaft is inset a = 0.25 of the width on each side.
        float a = (float) (0.25);
        float b = (float) (0.4);
        cb.moveTo(x1 + (x2 - x1) / 2, y1);
        cb.lineTo(x1, y1 + (y2 - y1) * b);
        cb.lineTo(x1 + (x2 - x1) * (a), y1 + (y2 - y1) * b);
        cb.lineTo(x1 + (x2 - x1) * (a), y2);
        cb.lineTo(x2 - (x2 - x1) * (a), y2);
        cb.lineTo(x2 - (x2 - x1) * (a), y1 + (y2 - y1) * b);
        cb.lineTo(x2, y1 + (y2 - y1) * b);
    }

    public void Draw_Rectangle_Shape9(float x1, float y1, float x2, float y2, PdfContentByte cb) {
        // Mirror of shape 8, pointing toward y2.
        float a = (float) (0.25);
        float b = (float) (0.4);
        cb.moveTo(x1 + (x2 - x1) / 2, y2);
        cb.lineTo(x1, y2 - (y2 - y1) * b);
        cb.lineTo(x1 + (x2 - x1) * (a), y2 - (y2 - y1) * b);
        cb.lineTo(x1 + (x2 - x1) * (a), y1);
        cb.lineTo(x2 - (x2 - x1) * (a), y1);
        cb.lineTo(x2 - (x2 - x1) * (a), y2 - (y2 - y1) * b);
        cb.lineTo(x2, y2 - (y2 - y1) * b);
    }
    //Draw a Polygon.=========================================10
    public void Draw_Rectangle_Shape10(float x1, float y1, float x2, float y2, PdfContentByte cb) {
        // Eight-pointed star: the outer points are the edge midpoints, and the inner points sit at
        // a = 0.38 of the width and height from each corner.
        float a = (float) (0.38);
        cb.moveTo(x1 + (x2 - x1) * 0.5f, y1);
        cb.lineTo(x1 + (x2 - x1) * a, y1 + (y2 - y1) * a);
        cb.lineTo(x1, y1 + (y2 - y1) * 0.5f);
        cb.lineTo(x1 + (x2 - x1) * (a), y2 - (y2 - y1) * (a));
        cb.lineTo(x1 + (x2 - x1) * (0.5f), y2);
        cb.lineTo(x2 - (x2 - x1) * (a), y2 - (y2 - y1) * (a));
        cb.lineTo(x2, y1 + (y2 - y1) * 0.5f);
        cb.lineTo(x2 - (x2 - x1) * (a), y1 + (y2 - y1) * (a));
    }
    /**
     * Five-pointed star built on the pentagon of shape 4. Each inner point Q is where two of the
     * pentagon's diagonals cross, so the outline alternates outer vertex P and inner vertex Q.
     */
    public void Draw_Rectangle_Shape11(float x1, float y1, float x2, float y2, PdfContentByte cb) {
        float a1 = (float) (0.02447);
        float b1 = (float) (0.34549);

        float a2 = (float) (0.2061);
        float b2 = (float) (0.09549);
        Point2D.Float P1, P2, P3, P4, P5, Q1, Q2, Q3, Q4, Q5;

        // Same vertex formulas as Draw_Rectangle_Shape4; if those constants change here, the star
        // stops matching the pentagon.
        P1 = new Point2D.Float((x1 + x2) * 0.5f, y1);
        P2 = new Point2D.Float(x1 + (x2 - x1) * a1, y1 + (y2 - y1) * b1);
        P3 = new Point2D.Float(x1 + (x2 - x1) * (a2), y2 - (y2 - y1) * (b2));
        P4 = new Point2D.Float(x2 - (x2 - x1) * (a2), y2 - (y2 - y1) * (b2));
        P5 = new Point2D.Float(x2 - (x2 - x1) * (a1), y1 + (y2 - y1) * b1);
        //----------------------------get these 5 Points.----------------
        Q1 = GetPointfromLines(P1, P3, P2, P5);
        Q2 = GetPointfromLines(P2, P4, P3, P1);
        Q3 = GetPointfromLines(P3, P5, P2, P4);
        Q4 = GetPointfromLines(P3, P5, P4, P1);
        Q5 = GetPointfromLines(P1, P4, P2, P5);
        cb.moveTo(P1.x, P1.y);
        cb.lineTo(Q1.x, Q1.y);

        cb.lineTo(P2.x, P2.y);
        cb.lineTo(Q2.x, Q2.y);

        cb.lineTo(P3.x, P3.y);
        cb.lineTo(Q3.x, Q3.y);

        cb.lineTo(P4.x, P4.y);
        cb.lineTo(Q4.x, Q4.y);

        cb.lineTo(P5.x, P5.y);
        cb.lineTo(Q5.x, Q5.y);

    }

    public void Draw_Rectangle_Shape12(float x1, float y1, float x2, float y2, PdfContentByte cb) {
        // Six-pointed star on the hexagon of shape 5, alternating its six vertices with the
        // crossings of its diagonals.
        float a = (float) (0.25);
        float b = (float) (0.066987);

        Point2D.Float P1, P2, P3, P4, P5, P6, Q1, Q2, Q3, Q4, Q5, Q6;
        P1 = new Point2D.Float(x1 + (x2 - x1) * a, y1 + (y2 - y1) * b);
        P2 = new Point2D.Float(x1, (y1 + y2) / 2);
        P3 = new Point2D.Float(x1 + (x2 - x1) * (a), y2 - (y2 - y1) * (b));
        P4 = new Point2D.Float(x2 - (x2 - x1) * (a), y2 - (y2 - y1) * (b));
        P5 = new Point2D.Float(x2, (y1 + y2) / 2);
        P6 = new Point2D.Float(x2 - (x2 - x1) * (a), y1 + (y2 - y1) * b);

        //---------------------------------------------------- 6 Points in all.
        Q1 = GetPointfromLines(P1, P3, P2, P6);
        Q2 = GetPointfromLines(P1, P3, P2, P4);
        Q3 = GetPointfromLines(P2, P4, P3, P5);
        Q4 = GetPointfromLines(P3, P5, P4, P6);
        Q5 = GetPointfromLines(P4, P6, P1, P5);
        Q6 = GetPointfromLines(P1, P5, P2, P6);

        cb.moveTo(P1.x, P1.y);
        cb.lineTo(Q1.x, Q1.y);

        cb.lineTo(P2.x, P2.y);
        cb.lineTo(Q2.x, Q2.y);

        cb.lineTo(P3.x, P3.y);
        cb.lineTo(Q3.x, Q3.y);

        cb.lineTo(P4.x, P4.y);
        cb.lineTo(Q4.x, Q4.y);

        cb.lineTo(P5.x, P5.y);
        cb.lineTo(Q5.x, Q5.y);

        cb.lineTo(P6.x, P6.y);
        cb.lineTo(Q6.x, Q6.y);
    }
    public void Draw_Rectangle_Shape13(float x1, float y1, float x2, float y2, PdfContentByte cb) {
        // Callout outline: a rectangle with corner arcs of width w and height h (2·a of the box)
        // and a pointer that reaches y2. The body's lower edge sits b of the height above y2.
        float a = (float) 0.16;
        float b = (float) 0.12;
        float a1 = (float) 0.37;
        float w = (x2 - x1) * 2 * a;
        float h = (y2 - y1) * 2 * a;

        // Starts at the x1/y1 corner; the remaining three corners are added through Wang.arcWang
        // with matching boxes, sweeping −90° each time.
        cb.arc(x1, y1, x1 + w, y1 + h, 180, -90);
        cb.lineTo(x2 - (x2 - x1) * a, y1);
        Wang.arcWang(cb, x2 - (x2 - x1) * 2 * a, y1, x2 - (x2 - x1) * 2 * a + w, y1 + h, 90, -90);
        cb.lineTo(x2, y2 - (y2 - y1) * (a + b));
        Wang.arcWang(cb, x2 - (x2 - x1) * 2 * a, y2 - (y2 - y1) * (b + 2 * a),
                   x2 - (x2 - x1) * 2 * a + w, y2 - (y2 - y1) * (b + 2 * a) + h, 0, -90);
        // Pointer: out to a + a1 of the width, down to its tip at y2 at a + a1/2, then back to a
        // of the width on the body's lower edge.
        cb.lineTo(x1 + (x2 - x1) * (a + a1), y2 - (y2 - y1) * b);
        cb.lineTo(x1 + (x2 - x1) * (a + a1 / 2), y2);

        cb.lineTo(x1 + (x2 - x1) * (a), y2 - (y2 - y1) * b);
        Wang.arcWang(cb, x1, y2 - (y2 - y1) * (b + 2 * a),
                   x1 + w, y2 - (y2 - y1) * (b + 2 * a) + h, 270, -90);


    }
    public void Draw_Rectangle_Shape14(float x1, float y1, float x2, float y2, PdfContentByte cb) {
        // Speech bubble: an ellipse over the first b = 0.879 of the height, left open between two
        // angles, with a tail whose tip sits at y2 at a = 0.2203 of the width.
        float a = (float) (0.2203);
        //Draw the arc line firstly, then the line to close the shape...

        float a1 = (float) (0.2);
        float a2 = (float) (0.4);
        float b = (float) (0.879);

                  float xc = (x1 + x2) / 2;
                  float yc = y1 + (y2 - y1) * b / 2;
                  float A = (x2 - x1) / 2, B = Math.abs(y2 - y1) * b / 2;
                  float XP1 = x1 + (x2 - x1) * a1, XP2 = x1 + (x2 - x1) * a2;

                  // Finds where the verticals x = XP1 and x = XP2 meet the ellipse on the tail
                  // side, using y = yc − B·√(1 − ((x − xc)/A)²).
                  double YP1 = yc - B * Math.sqrt(1.0 - (XP1 - xc) * (XP1 - xc) / A / A);
                  double YP2 = yc - B * Math.sqrt(1.0 - (XP2 - xc) * (XP2 - xc) / A / A);

                 // Since (XP − xc)/A is fixed at −0.6 and −0.2, the angles do not depend on box
                 // size: deg1 = 180 + asin(0.8) ≈ 233.13 and deg2 = 180 + asin(0.98) ≈ 258.46.
                 float deg1 = 180 + (float) (Math.asin((yc - YP1) / B) / Math.PI * 180);
                 float deg2 = 180 + (float) (Math.asin((yc - YP2) / B) / Math.PI * 180);

                 // The arc runs counterclockwise from deg2 through 360 − 258.46 + 233.13 ≈
                 // 334.67°, stopping at deg1. The line to the tip follows, and closePath returns
                 // to the arc's start.
                 cb.arc(x1, y1, x2, y1 + (y2 - y1) * b, deg2, 360 - deg2 + deg1);
                 cb.lineTo(x1 + (x2 - x1) * a, y2);

    }
    public void Draw_Rectangle_Shape15(float x1, float y1, float x2, float y2, JavaText Text_temp, PdfContentByte cb) {
        // Outline traced in a 1232×864 design grid and scaled into the box; each P array is a run
        // of x,y pairs that a smooth curve passes through.
        float W0 = 1232, H0 = 864;
        float[] P1 = {135, 285, 125, 251, 124, 206, 140, 161, 172, 121, 211, 93, 255,
                76, 307, 69, 356, 74, 409, 93, 436, 110};

        float[] P2 = {409, 93, 431, 66, 479, 37, 537, 25, 590, 33, 637, 57};
        float[] P3 = {627, 72, 637, 57, 661, 32, 698, 10, 743, 0, 799, 7, 833,
                25, 854, 39};

        float[] P4 = {844, 49, 854, 39, 887, 16, 926, 2, 960, 0, 1007, 7, 1053,
                32, 1082, 62, 1100, 96, 1103, 110};

        float[] P5 = {1100, 96, 1125, 105, 1160, 127, 1188, 157, 1204, 192,
                1206, 230, 1192, 268, 1167, 298, 1142, 317};

        float[] P6 = {1192, 268, 1218, 303, 1231, 346, 1224, 407, 1196, 453,
                1152, 487, 1110, 504, 1070, 509};
        float[] P7 = {959, 387, 997, 402, 1034, 430, 1057, 463, 1070, 509, 1062,
                556, 1033, 599, 994, 628, 947, 645, 896, 648, 827, 631};
        float[] P8 = {833, 596, 827, 631, 799, 680, 756, 714, 696, 737, 640, 743,
                602, 740, 542, 723, 493, 692, 469, 665, 456, 641};
        float[] P9 = {469, 665, 423, 686, 370, 698, 319, 700, 277, 694, 221, 677,
                183, 653, 148, 613};

        float[] P10 = {211, 604, 184, 612, 148, 613, 86, 593, 45, 548, 36, 502,
                46, 469, 69, 440};
        float[] P11 = {122, 449, 69, 440, 38, 423, 8, 388, 0, 351, 15, 301, 56, 266,
                125, 251};

        //Fill the whole outline....
        if (Text_temp.color_white_out != null) {
            cb.newPath();
            // Shifts the current point to point 1 of the first run, because the first
            // AddSmallBezierCurve call starts at segment 1 and expects the path to be there
            // already.
            m_SmallPoints[1] = new Point2D.Float(x1 + P1[2] / W0 * (x2 - x1), y1 + P1[3] / H0 * (y2 - y1));
            cb.moveTo(m_SmallPoints[1].x, m_SmallPoints[1].y);
            AddSmallBezierCurve(P1, 11, 1, 8, W0, H0, x1, y1, x2, y2, cb);
            AddSmallBezierCurve(P2, 6, 0, 4, W0, H0, x1, y1, x2, y2, cb);
            AddSmallBezierCurve(P3, 8, 1, 6, W0, H0, x1, y1, x2, y2, cb);
            AddSmallBezierCurve(P4, 10, 1, 7, W0, H0, x1, y1, x2, y2, cb);
            AddSmallBezierCurve(P5, 9, 0, 5, W0, H0, x1, y1, x2, y2, cb);
            AddSmallBezierCurve(P6, 8, 0, 6, W0, H0, x1, y1, x2, y2, cb);
            AddSmallBezierCurve(P7, 11, 4, 9, W0, H0, x1, y1, x2, y2, cb);
            AddSmallBezierCurve(P8, 11, 1, 8, W0, H0, x1, y1, x2, y2, cb);
            AddSmallBezierCurve(P9, 8, 0, 6, W0, H0, x1, y1, x2, y2, cb);
            AddSmallBezierCurve(P10, 8, 2, 6, W0, H0, x1, y1, x2, y2, cb);
            AddSmallBezierCurve(P11, 8, 1, 6, W0, H0, x1, y1, x2, y2, cb);
            cb.closePath();

            //First rectangle of the 3 Ellipse.
            cb.ellipse(x1 + 173 / W0 * (x2 - x1), y1 + 691 / H0 * (y2 - y1), x1 + 335 / W0 * (x2 - x1),
                       y1 + 795 / H0 * (y2 - y1));

            cb.ellipse(x1 + 136 / W0 * (x2 - x1), y1 + 778 / H0 * (y2 - y1), x1 + 223 / W0 * (x2 - x1),
                       y1 + 838 / H0 * (y2 - y1));
            cb.ellipse(x1 + 86 / W0 * (x2 - x1), y1 + 821 / H0 * (y2 - y1), x1 + 161 / W0 * (x2 - x1),
                       y1 + 864 / H0 * (y2 - y1));
            cb.setColorFill(Text_temp.color_white_out);
            cb.fill();
        }
        // Each run is then stroked whole as its own open curve, so the visible line includes the
        // ends that were trimmed from the fill path.
        DrawSmallBezierCurve(P1, 11, W0, H0, x1, y1, x2, y2, cb);
        DrawSmallBezierCurve(P2, 6, W0, H0, x1, y1, x2, y2, cb);
        DrawSmallBezierCurve(P3, 8, W0, H0, x1, y1, x2, y2, cb);
        DrawSmallBezierCurve(P4, 10, W0, H0, x1, y1, x2, y2, cb);
        DrawSmallBezierCurve(P5, 9, W0, H0, x1, y1, x2, y2, cb);
        DrawSmallBezierCurve(P6, 8, W0, H0, x1, y1, x2, y2, cb);
        DrawSmallBezierCurve(P7, 11, W0, H0, x1, y1, x2, y2, cb);
        DrawSmallBezierCurve(P8, 11, W0, H0, x1, y1, x2, y2, cb);
        DrawSmallBezierCurve(P9, 8, W0, H0, x1, y1, x2, y2, cb);
        DrawSmallBezierCurve(P10, 8, W0, H0, x1, y1, x2, y2, cb);
        DrawSmallBezierCurve(P11, 8, W0, H0, x1, y1, x2, y2, cb);

        cb.ellipse(x1 + 173 / W0 * (x2 - x1), y1 + 691 / H0 * (y2 - y1), x1 + 335 / W0 * (x2 - x1),
                   y1 + 795 / H0 * (y2 - y1));

        cb.ellipse(x1 + 136 / W0 * (x2 - x1), y1 + 778 / H0 * (y2 - y1), x1 + 223 / W0 * (x2 - x1),
                   y1 + 838 / H0 * (y2 - y1));
        cb.ellipse(x1 + 86 / W0 * (x2 - x1), y1 + 821 / H0 * (y2 - y1), x1 + 161 / W0 * (x2 - x1),
                   y1 + 864 / H0 * (y2 - y1));
        cb.stroke();

    }

    public void Draw_Rectangle_Shape16(float x1, float y1, float x2, float y2, PdfContentByte cb) {
        // Shape in a 680×542 design grid whose left half is given as 24 points; the right half is
        // generated by mirroring.
        float W0 = 680, H0 = 542;
        float[] P1 = {340, 541, 285, 518, 239, 491, 193, 461, 153, 430, 117,
                397, 87, 364, 60, 329, 37, 292, 16, 246, 4, 207, 0, 164, 2, 120,
                16, 80, 42, 44, 78, 17, 119, 2, 152, 0, 196, 5, 238, 22, 271, 45,
                302, 77, 322, 105, 340, 139};
        // Right half is the mirror image of the left half, traversed in reverse.
        float[] P2 = new float[48];
        for (int i = 0; i < 24; i++) {
            // Mirrors x about 680 and reverses the order: P2 starts at (680 − 340, 139) = (340,
            // 139), which is P1's last point, and ends at (340, 541), which is P1's first. The two
            // halves therefore join without gaps.
            P2[i * 2] = 680 - P1[46 - i * 2];
            P2[i * 2 + 1] = P1[47 - i * 2];
        }
        cb.newPath();
        cb.moveTo(x1 + P1[0] / W0 * (x2 - x1), y1 + P1[1] / H0 * (y2 - y1));
        // Segments 0 to 22 cover all 23 gaps between the 24 points, so each half is traced in
        // full.
        AddSmallBezierCurve(P1, 24, 0, 22, W0, H0, x1, y1, x2, y2, cb);
        AddSmallBezierCurve(P2, 24, 0, 22, W0, H0, x1, y1, x2, y2, cb);

    }

    public void Draw_Rectangle_Shape17(float x1, float y1, float x2, float y2, PdfContentByte cb) {
        // Eleven vertices in a 570×565 design grid, joined with straight lines; DrawRect_Type5's
        // closePath adds the last edge back to the first point.
        float W0 = 570, H0 = 565;
        float[] P1 = {0, 107, 222, 0, 336, 158, 296, 181, 433, 310, 387, 334, 570,
                565, 267, 391, 319, 361, 136, 254, 199, 220};
        int count = 11;

        for (int i = 0; i < count; i++) {
            // Scales design coordinates into the box, e.g. (0, 107) maps to (x1, y1 + 107/565·(y2
            // − y1)). It reuses the shared m_SmallPoints buffer.
            m_SmallPoints[i] = new Point2D.Float(x1 + P1[2 * i] / W0 * (x2 - x1),
                                                 y1 + P1[2 * i + 1] / H0 * (y2 - y1));
        }
        cb.moveTo(m_SmallPoints[0].x, m_SmallPoints[0].y);

        for (int i = 0; i < count - 1; i++) {
            cb.lineTo(m_SmallPoints[i + 1].x, m_SmallPoints[i + 1].y);
        }

    }
    //----------------------------------------------------------------18
    public void Draw_Rectangle_Shape18(float x1, float y1, float x2, float y2, JavaText Text_temp, PdfContentByte cb) {
        //Fill and then stroke the outline.
        float W0 = 1402, H0 = 1051;

        // The eye ellipses lie inside the outer one, so the even-odd fill leaves them as holes in
        // the face colour. They are then filled on their own just below.
        if (Text_temp.color_white_out != null) {
            cb.newPath();
            cb.ellipse(x1, y1, x2, y2);
            cb.ellipse(x1 + 403 / W0 * (x2 - x1), y1 + 313 / H0 * (y2 - y1), x1 + 550 / W0 * (x2 - x1),
                       y1 + 423 / H0 * (y2 - y1));
            cb.ellipse(x1 + 852 / W0 * (x2 - x1), y1 + 313 / H0 * (y2 - y1), x1 + 999 / W0 * (x2 - x1),
                       y1 + 423 / H0 * (y2 - y1));
            cb.setColorFill(Text_temp.color_white_out);
            cb.eoFill();

            cb.newPath();
            cb.ellipse(x1 + 403 / W0 * (x2 - x1), y1 + 313 / H0 * (y2 - y1), x1 + 550 / W0 * (x2 - x1),
                       y1 + 423 / H0 * (y2 - y1));
            cb.ellipse(x1 + 852 / W0 * (x2 - x1), y1 + 313 / H0 * (y2 - y1), x1 + 999 / W0 * (x2 - x1),
                       y1 + 423 / H0 * (y2 - y1));

            //Fill the eyes with a darker shade of the fill color....
            Color cw = new Color(Text_temp.color_white_out.getRed() / 2,
                                 Text_temp.color_white_out.getGreen() / 2,
                                 Text_temp.color_white_out.getBlue() / 2);
            cb.setColorFill(cw);
            cb.fill();
        }
        //Draw any other parts...
        cb.newPath();
        // The outline of the face and both eyes is stroked in one pass after the fills, so the
        // strokes are drawn on top of them.
        cb.ellipse(x1, y1, x2, y2);
        cb.ellipse(x1 + 403 / W0 * (x2 - x1), y1 + 313 / H0 * (y2 - y1), x1 + 550 / W0 * (x2 - x1),
                   y1 + 423 / H0 * (y2 - y1));
        cb.ellipse(x1 + 852 / W0 * (x2 - x1), y1 + 313 / H0 * (y2 - y1), x1 + 999 / W0 * (x2 - x1),
                   y1 + 423 / H0 * (y2 - y1));
        cb.stroke();

        //Draw the mouth.
        float[] P1 = {322, 754, 362, 773, 408, 793, 449, 808, 491, 822, 592, 843, 647,
                850, 681, 852, 721, 852, 755, 850, 810, 843, 911, 822, 953, 808, 994,
                793, 1040, 773, 1080, 754};
        // The mouth is an open 16-point curve; segments 0 to 14 join all of its points, and it is
        // stroked by itself without being filled.
        cb.moveTo(x1 + P1[0] / W0 * (x2 - x1), y1 + P1[1] / H0 * (y2 - y1));
        AddSmallBezierCurve(P1, 16, 0, 14, W0, H0, x1, y1, x2, y2, cb);
        cb.stroke();

    }

    /**
     * Dispatch for shape drawing. Path-building methods leave an open path that this method closes
     * and then either fills and strokes or only strokes. Shapes 15 and 18 paint themselves.
     */
    public void DrawRect_Type5(float x1, float y1, float x2, float y2, JavaText Text_temp, PdfContentByte cb) {

        // These two shapes return early because they already fill and stroke, and the closing fill
        // and stroke below would paint them again.
        if (Text_temp.textType == 5 && Text_temp.check_draw_shape == 15) {
            Draw_Rectangle_Shape15(x1, y1, x2, y2, Text_temp, cb);
            return;
        }
        if (Text_temp.textType == 5 && Text_temp.check_draw_shape == 18) {
            Draw_Rectangle_Shape18(x1, y1, x2, y2, Text_temp, cb);
            return;
        }
        if (Text_temp.textType == 5) {
            // Starts from an empty path so that nothing left on the canvas joins the new shape.
            cb.newPath();
            switch (Text_temp.check_draw_shape) {
            case 0: //Draw a rectangle....
                Draw_Rectangle_Shape0(x1, y1, x2, y2, Text_temp, cb);
                break;
            case 1: //Draw a isoceles triangle....
                Draw_Rectangle_Shape1(x1, y1, x2, y2, cb);
                break;
            case 2: //Draw a right triangle....
                Draw_Rectangle_Shape2(x1, y1, x2, y2, cb);
                break;
            case 3: //Draw a Diamond....
                Draw_Rectangle_Shape3(x1, y1, x2, y2, cb);
                break;
            case 4: //Draw a Pentagon....
                Draw_Rectangle_Shape4(x1, y1, x2, y2, cb);
                break;
            case 5: //Draw a Hexagon....
                Draw_Rectangle_Shape5(x1, y1, x2, y2, cb);
                break;
            case 6: //Draw a Irregualr Polygon.
                Draw_Rectangle_Shape6(x1, y1, x2, y2, cb);
                break;
            case 7: //Draw a Irregualr Polygon.5
                Draw_Rectangle_Shape7(x1, y1, x2, y2, cb);
                break;
            case 8: //Draw a Irregualr Polygon.6
                Draw_Rectangle_Shape8(x1, y1, x2, y2, cb);
                break;
            case 9: //Draw a Irregualr Polygon.7
                Draw_Rectangle_Shape9(x1, y1, x2, y2, cb);
                break;
            case 10: //Draw a Polygon.10
                           Draw_Rectangle_Shape10(x1, y1, x2, y2, cb);
                break;
            case 11: //Draw a Polygon.11
                         Draw_Rectangle_Shape11(x1, y1, x2, y2, cb);
                break;
            case 12: //Draw a Polygon.12
                        Draw_Rectangle_Shape12(x1, y1, x2, y2, cb);
                break;
            case 13:
                Draw_Rectangle_Shape13(x1, y1, x2, y2, cb);
                break;
            case 14:
                Draw_Rectangle_Shape14(x1, y1, x2, y2, cb);
                break;
            case 16: //Draw a calabash 16
                Draw_Rectangle_Shape16(x1, y1, x2, y2, cb);
                break;
            case 17:    //Draw a cup 17
                Draw_Rectangle_Shape17(x1, y1, x2, y2, cb);
                break;
            case 18: //Draw a face
                Draw_Rectangle_Shape18(x1, y1, x2, y2, Text_temp, cb);
            }
            // Closes the path back to its first point, which is why the shape methods stop at
            // their last distinct vertex.
            cb.closePath();
        } else if (Text_temp.textType == 6) {
            DrawCircle_Type6(x1, y1, x2, y2, Text_temp, cb);
        }

        // With a fill colour set, the interior is filled and the edge stroked in one operation;
        // otherwise only the edge is drawn.
        if (Text_temp.color_white_out != null) {
            cb.setColorFill(Text_temp.color_white_out);
            cb.fillStroke();
        } else {
            cb.stroke();
        }
    }
    //=======================================================================================
    Point2D.Float[] m_SmallPoints = new Point2D.Float[100];
    /**
     * Appends segments from..to (segment i runs from point i to point i + 1) to the current path
     * with no moveTo. The caller must already stand at point 'from', which is how shapes 15 and 16
     * chain runs into one outline.
     */
    public void AddSmallBezierCurve(float[] P, int count, int from, int to, float W0, float H0, float x1, float y1,
                                    float x2, float y2, PdfContentByte cb) {
        for (int i = 0; i < count; i++) {
            m_SmallPoints[i] = new Point2D.Float(x1 + P[2 * i] / W0 * (x2 - x1), y1 + P[2 * i + 1] / H0 * (y2 - y1));
        }
   //2. Compute the Bezier control points....
        GetCurveControlPoints_ManyPoints(count);
        for (int i = from; i <= to; i++) {
            cb.curveTo(m_FirstPoints[i].x, m_FirstPoints[i].y, m_SecondPoints[i].x, m_SecondPoints[i].y,
                       m_SmallPoints[i + 1].x, m_SmallPoints[i + 1].y);
        }

    }
    /**
     * Draws all count − 1 segments of one run as a separate new path and strokes it right away.
     */
    public void DrawSmallBezierCurve(float[] P, int count, float W0, float H0, float x1, float y1, float x2, float y2,
                                     PdfContentByte cb) {
        for (int i = 0; i < count; i++) {
            m_SmallPoints[i] = new Point2D.Float(x1 + P[2 * i] / W0 * (x2 - x1), y1 + P[2 * i + 1] / H0 * (y2 - y1));
        }
   //2. Compute the Bezier control points....
        GetCurveControlPoints_ManyPoints(count);
        cb.newPath();
        cb.moveTo(m_SmallPoints[0].x, m_SmallPoints[0].y);

        for (int i = 0; i < count - 1; i++) {
            cb.curveTo(m_FirstPoints[i].x, m_FirstPoints[i].y, m_SecondPoints[i].x, m_SecondPoints[i].y,
                       m_SmallPoints[i + 1].x, m_SmallPoints[i + 1].y);
        }
        cb.stroke();

    }
    /**
     * Bézier control points per segment: index i holds the first and second control points of the
     * curve from point i to point i + 1.
     */
    Point2D.Float[] m_FirstPoints = new Point2D.Float[100];
    Point2D.Float[] m_SecondPoints = new Point2D.Float[100];

    /**
     * Work arrays for the tridiagonal solve: right-hand sides, solutions for x and y, and
     * elimination factors, each sized for up to 100 points.
     */
    float[] rhs = new float[100];
    float[] xx = new float[100];
    float[] yy = new float[100];
    float[] tmp = new float[100];

    /**
     * Fits a smooth curve through the count points in m_SmallPoints, one cubic per gap, with
     * matching slope and curvature at every inner point. It does so by solving a tridiagonal
     * system for the first control points, once for x and once for y. Callers pass between 6 and
     * 24 points.
     */
    public void GetCurveControlPoints_ManyPoints(int n) {
        // After the decrement n is the number of segments, so K0..Kn are the knots and n first
        // control points are unknown.
        n--;
        for (int i = 1; i < n - 1; i++) {
            // Inner rows come from continuity at each inner knot: P1[i−1] + 4·P1[i] + P1[i+1] =
            // 4·K[i] + 2·K[i+1].
            rhs[i] = 4 * m_SmallPoints[i].x + 2 * m_SmallPoints[i + 1].x;
        }
        // The first row, 2·P1[0] + P1[1] = K0 + 2·K1, gives zero curvature at the starting knot.
        rhs[0] = m_SmallPoints[0].x + 2 * m_SmallPoints[1].x;
        // The last row keeps a zero second derivative at the end point P[n], which enters here
        // as well as when the final second control point is set.
        rhs[n - 1] = (8 * m_SmallPoints[n - 1].x + m_SmallPoints[n].x) / 2;

        // Thomas algorithm: the diagonal is 2 at the first row, 3.5 at the last and 4 in between,
        // with 1 off the diagonal. tmp keeps the elimination factors for the back pass.
        float b = 2;
        xx[0] = rhs[0] / b;
        for (int i = 1; i < n; i++) // Decomposition and forward substitution.
        {
            tmp[i] = 1 / b;
            // Forward elimination. For three segments: b starts at 2, then at i = 1 tmp = 0.5 and
            // b = 4 − 0.5 = 3.5; at the last row tmp ≈ 0.2857 and b = 3.5 − 0.2857 ≈ 3.2143.
            b = (i < n - 1 ? 4 : 3.5f) - tmp[i];
            xx[i] = (rhs[i] - xx[i - 1]) / b;
        }
        // Back substitution from the last unknown toward the first, using the stored factors in
        // tmp.
        for (int i = 1; i < n; i++) {
            xx[n - i - 1] -= tmp[n - i] * xx[n - i];
        }

        // Same solve repeated for the y coordinates; tmp is simply refilled.
        for (int i = 1; i < n - 1; i++) {
            rhs[i] = 4 * m_SmallPoints[i].y + 2 * m_SmallPoints[i + 1].y;
        }
        rhs[0] = m_SmallPoints[0].y + 2 * m_SmallPoints[1].y;
        rhs[n - 1] = (8 * m_SmallPoints[n - 1].y + m_SmallPoints[n].y) / 2;

        b = 2;
        yy[0] = rhs[0] / b;
        for (int i = 1; i < n; i++) // Decomposition and forward substitution.
        {
            tmp[i] = 1 / b;
            b = (i < n - 1 ? 4 : 3.5f) - tmp[i];
            yy[i] = (rhs[i] - yy[i - 1]) / b;
        }
        for (int i = 1; i < n; i++) {
            yy[n - i - 1] -= tmp[n - i] * yy[n - i];
        }

        for (int i = 0; i < n; i++) {
            m_FirstPoints[i] = new Point2D.Float(xx[i], yy[i]);
            if (i < n - 1) {
                // Smoothness at knot i + 1 fixes each second control point as the reflection of
                // the next first control point through that knot: 2·K[i+1] − P1[i+1].
                m_SecondPoints[i] = new Point2D.Float(2 * m_SmallPoints[i + 1].x - xx[i + 1],
                        2 * m_SmallPoints[i + 1].y - yy[i + 1]);
            } else {
                // The last segment has no next first control point, so its second control point is
                // the midpoint of the end knot and the last first control point.
                m_SecondPoints[i] = new Point2D.Float((m_SmallPoints[n].x + xx[n - 1]) / 2,
                        (m_SmallPoints[n].y + yy[n - 1]) / 2);
            }
        }

    }

}
