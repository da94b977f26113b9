/*
 * Applies a set of XHTML-style properties to an iText element. For each key, the value is mapped
 * according to the runtime type of the target. It can set colors, border widths, cell alignment,
 * colspan and padding, table spacing, paragraph indentation and spacing, or image size. Lengths
 * pass through convertToPoints, which splits off a trailing unit and converts pixels and inches to
 * points. Keys are matched ignoring case, and keys that do not apply to the target's type have no
 * effect. One mapper holds one property set and can be applied to any number of elements.
 */
package com.callazo.green.web.reports.enhancedreporting.pdf;

import com.callazo.green.common.CJTrace;
import com.lowagie.text.Element;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.Table;
import com.lowagie.text.markup.MarkupParser;
import com.lowagie.text.pdf.PdfPCell;

import java.awt.Color;
import java.util.Enumeration;
import java.util.Properties;

public class PdfStyleMapper
{
    private static final CJTrace trace = new CJTrace(PdfStyleMapper.class);
    /**
     * Used as a divisor: 12px / (4/3) gives 9pt.
     */
    private static final float PIXELS_PER_PT = 4.0f/3.0f;
    /**
     * One point as a fraction of an inch (1/72); dividing by it turns 2in into 144pt.
     */
    private static final float INCHES_PER_PT = 0.013888889f;

    /**
     * Keys are attribute names; every key is visited on each map call, in the order the Properties
     * enumeration yields them.
     */
    private Properties xhtmlProperties;

    public PdfStyleMapper(Properties xhtmlProperties) {
        this.xhtmlProperties = xhtmlProperties;
    }
    
    /**
     * Objects of other types pass through unchanged. Each property is tested against the branches
     * for the target's type, so one call can set many attributes.
     */
    public void map(Object itextThing) {
        Enumeration propEnum = xhtmlProperties.keys();
        while (propEnum.hasMoreElements()) {
            String attribute = (String)propEnum.nextElement();
            String value = xhtmlProperties.getProperty(attribute);
            
            // PdfPCell, Table and Image are Rectangle subclasses in iText, so they get these color
            // and border settings as well as their own below; that is why this is a separate if
            // and not part of the chain that follows.
            if (itextThing instanceof Rectangle) {
                Rectangle rectangle = (Rectangle)itextThing;

                if (attribute.equalsIgnoreCase("background-color")) {
                    // The value is decoded as a markup color string before being applied.
                    Color color = MarkupParser.decodeColor(value);
                    rectangle.setBackgroundColor(color);
                    if (trace.verbose) {
                        trace.info("Background color set to :" + color);
                    }
                } else if (attribute.equalsIgnoreCase("border-color")) {
                    Color color = MarkupParser.decodeColor(value);
                    rectangle.setBorderColor(color);
                    if (trace.verbose) {
                        trace.info("Border color set to :" + color);
                    }
                } else if (attribute.equalsIgnoreCase("border-bottom-color")) {
                    Color color = MarkupParser.decodeColor(value);
                    rectangle.setBorderColorBottom(color);
                    if (trace.verbose) {
                        trace.info("Border bottom color set to :" + color);
                    }
                } else if (attribute.equalsIgnoreCase("border-top-color")) {
                    // Top, left and right colors are set without trace output, unlike bottom.
                    rectangle.setBorderColorTop(MarkupParser.decodeColor(value));
                } else if (attribute.equalsIgnoreCase("border-left-color")) {
                    rectangle.setBorderColorLeft(MarkupParser.decodeColor(value));
                } else if (attribute.equalsIgnoreCase("border-right-color")) {
                    rectangle.setBorderColorRight(MarkupParser.decodeColor(value));
                } else if (attribute.equalsIgnoreCase("border-bottom-width")) {
                    float width = convertToPoints(value);
                    rectangle.setBorderWidthBottom(width);
                    if (trace.verbose) {
                        trace.info("Border bottom width set to :" + width);
                    }
                } else if (attribute.equalsIgnoreCase("border-top-width")) {
                    float width = convertToPoints(value);
                    rectangle.setBorderWidthTop(width);
                    if (trace.verbose) {
                        trace.info("Border top width set to :" + width);
                    }
                } else if (attribute.equalsIgnoreCase("border-left-width")) {
                    float width = convertToPoints(value);
                    rectangle.setBorderWidthLeft(width);
                    if (trace.verbose) {
                        trace.info("Border left width set to :" + width);
                    }
                } else if (attribute.equalsIgnoreCase("border-right-width")) {
                    float width = convertToPoints(value);
                    rectangle.setBorderWidthRight(width);
                    if (trace.verbose) {
                        trace.info("Border right width set to :" + width);
                    }
                }

            }
            // margin-* and padding-* both set the cell's padding, so when a property set holds
            // both for one side, the one enumerated last takes effect.
            if (itextThing instanceof PdfPCell) {
                PdfPCell cell = (PdfPCell)itextThing;
                if (attribute.equalsIgnoreCase("align")) {
                    cell.setHorizontalAlignment(parseHorizontalAlignment(value));
                    if (trace.verbose) {
                        trace.info("cell horizontal alignment set to :" + value);
                    }
                } else if (attribute.equalsIgnoreCase("valign")) {
                    cell.setVerticalAlignment(parseVerticalAlignment(value));
                    if (trace.verbose) {
                        trace.info("cell vertical alignment set to :" + value);
                    }
                } else if (attribute.equalsIgnoreCase("colspan")) {
                    // A non-integer value makes Integer.parseInt throw NumberFormatException out
                    // of map; lengths fall back to 0 instead.
                    int span = Integer.parseInt(value);
                    cell.setColspan(span);
                    if (trace.verbose) {
                        trace.info("cell colspan set to :" + value);
                    }
                } else if (attribute.equalsIgnoreCase("margin-top")) {
                    cell.setPaddingTop(convertToPoints(value));
                } else if (attribute.equalsIgnoreCase("margin-right")) {
                    cell.setPaddingRight(convertToPoints(value));
                } else if (attribute.equalsIgnoreCase("margin-bottom")) {
                    cell.setPaddingBottom(convertToPoints(value));
                } else if (attribute.equalsIgnoreCase("margin-left")) {
                    cell.setPaddingLeft(convertToPoints(value));
                } else if (attribute.equalsIgnoreCase("padding-left")) {
                    cell.setPaddingLeft(convertToPoints(value));
                } else if (attribute.equalsIgnoreCase("padding-right")) {
                    cell.setPaddingRight(convertToPoints(value));
                } else if (attribute.equalsIgnoreCase("padding-top")) {
                    cell.setPaddingTop(convertToPoints(value));
                } else if (attribute.equalsIgnoreCase("padding-bottom")) {
                    cell.setPaddingBottom(convertToPoints(value));
                }
            } else if (itextThing instanceof Table) {
                Table table = (Table)itextThing;
                // Read as lengths, so a bare number counts as pixels: "4" becomes 3pt.
                if (attribute.equalsIgnoreCase("cellpadding")) {
                    float width = convertToPoints(value);
                    table.setSpaceInsideCell(width);
                    if (trace.verbose) {
                        trace.info("table space inside cell set to :" + width);
                    }
                } else if (attribute.equalsIgnoreCase("cellspacing")) {
                    float width = convertToPoints(value);
                    table.setSpacing(width);
                    if (trace.verbose) {
                        trace.info("table spaceing set to :" + width);
                    }
                } else if (attribute.equalsIgnoreCase("colspan")) {
                    int span = Integer.parseInt(value);
                    table.setDefaultColspan(span);
                    if (trace.verbose) {
                        trace.info("table default colspan set to :" + value);
                    }
                }
            } else if (itextThing instanceof Paragraph) {
                Paragraph para = (Paragraph)itextThing;
                if (attribute.equalsIgnoreCase("padding-left")) {
                    float padding = convertToPoints(value);
                    para.setIndentationLeft(padding);
                    if (trace.verbose) {
                        trace.info("paragraph padding left set to :" + padding);
                    }
                } else if (attribute.equalsIgnoreCase("padding-right")) {
                    float padding = convertToPoints(value);
                    para.setIndentationRight(padding);
                    if (trace.verbose) {
                        trace.info("paragraph padding right set to :" + padding);
                    }
                } else if (attribute.equalsIgnoreCase("padding-top")) {
                    float padding = convertToPoints(value);
                    para.setSpacingBefore(padding);
                    if (trace.verbose) {
                        trace.info("paragraph padding before set to :" + padding);
                    }
                } else if (attribute.equalsIgnoreCase("padding-bottom")) {
                    float padding = convertToPoints(value);
                    para.setSpacingAfter(padding);
                    if (trace.verbose) {
                        trace.info("paragraph padding after set to :" + padding);
                    }
                } else if (attribute.equalsIgnoreCase("align")) {
                    // The alignment string is handed to Paragraph as is, not through
                    // parseHorizontalAlignment.
                    para.setAlignment(value);
                    if (trace.verbose) {
                        trace.info("paragraph horizontal alignment set to :" + value);
                    }
                }
            } else if (itextThing instanceof Image) {
                // Width and height are tested separately, and each call scales only its own
                // dimension.
                if (attribute.equalsIgnoreCase("width")) {
                    Image img = (Image)itextThing;
                    float width = convertToPoints(value);
                    img.scaleAbsoluteWidth(width);
                }
                if (attribute.equalsIgnoreCase("height")) {
                    Image img = (Image)itextThing;
                    img.scaleAbsoluteHeight(convertToPoints(value));
                }
            }
        }
    }

    /**
     * Returns the index just past the last digit, so the unit is whatever follows. For example,
     * "12px" gives 2, "1.5in" gives 3, "12" gives 2, which equals the length, and a string with no
     * digit gives -1. A null argument throws NullPointerException.
     */
    static int findUnitIndex(String lengthWithUnits) {
        int length = lengthWithUnits.length();
        for (int i=length-1; i>=0; i--) {
            char testChar = lengthWithUnits.charAt(i);
            if (Character.isDigit(testChar)) {
                return i+1;
            }
        }
        return -1;
    }

    static float convertToPoints(String lengthWithUnits) {
        String numberOnly;
        String unit;

        int unitIndex = findUnitIndex(lengthWithUnits);
        // A unit is split off only when something follows the last digit; a bare number, or a
        // value with no digit, is parsed whole and treated as pixels.
        if (unitIndex >= 0 && unitIndex < lengthWithUnits.length()) {
            numberOnly = lengthWithUnits.substring(0, unitIndex);
            unit = lengthWithUnits.substring(unitIndex);
        } else {
            numberOnly = lengthWithUnits;
            unit = "px";  // arbitrary for now...
        }

        float width;

        try
        {
            // Anything unparsable, such as "auto" or "px" alone, becomes 0 after an error trace.
            width = Float.parseFloat(numberOnly);
        }             
        catch (NumberFormatException ex)
        {
            if (trace.general) {
                trace.error("Error converting '" + lengthWithUnits +"' to points", ex);
            }
            width = 0.0f;
        }
        
        // Units compare case-sensitively. "pt" and any unrecognised unit, such as "em" or "PX",
        // leave the number as is, while "1in" gives 1 / 0.013888889, about 72pt.
        if (unit.equals("px")) {
            width /= PIXELS_PER_PT;
        } else if (unit.equals("in")) {
            width /= INCHES_PER_PT;
        } else if (unit.equals("pt")) {
            // NOOP
        }
        return width;
    }

    /**
     * Matching ignores case; anything else, including null, falls back to left alignment.
     */
    private int parseHorizontalAlignment(String alignment) {
        int horizontalAlignment;
        if ("Center".equalsIgnoreCase(alignment)) {
            horizontalAlignment = Element.ALIGN_CENTER;
        } else if ("Right".equalsIgnoreCase(alignment)) {
            horizontalAlignment = Element.ALIGN_RIGHT;
        } else if ("Justify".equalsIgnoreCase(alignment)) {
            horizontalAlignment = Element.ALIGN_JUSTIFIED;
        } else if ("JustifyAll".equalsIgnoreCase(alignment)) {
            horizontalAlignment = Element.ALIGN_JUSTIFIED_ALL;
        } else {
            horizontalAlignment = Element.ALIGN_LEFT;
        }
        return horizontalAlignment;
    }

    /**
     * Anything other than middle, bottom or baseline, including null, becomes top.
     */
    private int parseVerticalAlignment(String alignment) {
        int verticalAlignment;
        if ("Middle".equalsIgnoreCase(alignment)) {
            verticalAlignment = Element.ALIGN_MIDDLE;
        } else if ("Bottom".equalsIgnoreCase(alignment)) {
            verticalAlignment = Element.ALIGN_BOTTOM;
        } else if ("Baseline".equalsIgnoreCase(alignment)) {
            verticalAlignment = Element.ALIGN_BASELINE;
        } else {
            verticalAlignment = Element.ALIGN_TOP;
        }
        return verticalAlignment;
    }
}
