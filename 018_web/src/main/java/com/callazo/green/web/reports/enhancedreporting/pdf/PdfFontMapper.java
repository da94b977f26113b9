package com.callazo.green.web.reports.enhancedreporting.pdf;

import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.markup.MarkupParser;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Builds an iText Font from CSS-like properties (font-family, font-size, color, font-style,
 * font-weight). Missing properties fall back to a default font. CJK and Thai locales get
 * substitute families.
 */
public class PdfFontMapper
{
    // Fonts substituted based on the locale being set
    public final static String DEFAULT_THAI_FONT = "resources\\fonts\\angsana.ttf";
    public final static String DEFAULT_KOREAN_FONT = "HYGoThic-Medium";
    public final static String DEFAULT_TRAD_CHINESE_FONT = "MSung-Light";
    public final static String DEFAULT_SIMP_CHINESE_FONT = "STSong-Light";

    public final static int DEFAULT_HEADER_LINE_COUNT = 3; // default initial number of lines in a table header
    private Properties fontProperties;
    private Font newFont = null;
    private Font defaultFont = null;
    private Locale locale;

    public PdfFontMapper(Properties defFontProperties, Properties fontProperties, Locale locale)
    {
        // The nested mapper resolves defFontProperties against a plain new Font(). Its result
        // becomes this mapper's default.
        PdfFontMapper defFontMapper = new PdfFontMapper(defFontProperties, locale);
        this.fontProperties = fontProperties;

        defaultFont = defFontMapper.getFont();
        this.locale = locale;

        newFont = createFont();
    }

    public PdfFontMapper(Font defFont, Properties fontProperties, Locale locale)
    {

        this.fontProperties = fontProperties;
        defaultFont = defFont;
        this.locale = locale;
        newFont = createFont();
    }

    /**
     * defaultFont is left null here, so createFont falls back to new Font().
     */
    public PdfFontMapper(Properties fontProperties, Locale locale)
    {
        this.fontProperties = fontProperties;
        this.locale = locale;
        newFont = createFont();
    }

    public Font getFont()
    {
        return newFont;
    }

    private Font createFont()
    {

        if (defaultFont == null)
            defaultFont = new Font();

        String encoding = FontFactory.defaultEncoding;
        boolean embedding = false;

        String family = fontProperties.getProperty("font-family");
        String sizeString = fontProperties.getProperty("font-size");
        String colorString = fontProperties.getProperty("color");
        String styleString = fontProperties.getProperty("font-style");
        // When either property is present, the style comes from Font.getStyleValue on the
        // combined text, for example "italic;bold".
        styleString = (styleString == null && fontProperties.getProperty("font-weight") == null) ? null
                : styleString + ";" + fontProperties.getProperty("font-weight");

        if (family == null)
            family = defaultFont.getFamilyname();

        // Don't bother mapping font family if the report is using Wingdings character set.
        if (!family.equalsIgnoreCase("Wingdings"))
        {
            // For Chinese, country TW selects the traditional font. Any other country, or none,
            // selects the simplified font.
            if (locale.getLanguage().equals(Locale.SIMPLIFIED_CHINESE.getLanguage()))
            {
                // If the locale == traditional chinese then we should use ones from MSung-Light
                // if the locale == simplified chinese the we use some from STSong-Light
                if (locale.getCountry().equals(Locale.TRADITIONAL_CHINESE.getCountry()))
                {
                    family = DEFAULT_TRAD_CHINESE_FONT;
                    encoding = "UniCNS-UCS2-H";
                }
                else
                {
                    family = DEFAULT_SIMP_CHINESE_FONT;
                    encoding = "UniGB-UCS2-H";
                }

            }
            else if (locale.getLanguage().equals(Locale.KOREAN.getLanguage()))
            {
                family = DEFAULT_KOREAN_FONT;
                encoding = "UniKS-UCS2-H";
            }
            else if (locale.getLanguage().equals("th"))
            {
                family = DEFAULT_THAI_FONT;
                encoding = "Identity-H";
                embedding = true;
            }
        }

        float size;
        if (sizeString == null)
            size = defaultFont.size();
        else
        {
            // "12pt" becomes "12". A leading "pt" is not stripped. Float.parseFloat throws
            // NumberFormatException on other units such as "12px".
            int ptLoc = sizeString.indexOf("pt");
            if (ptLoc > 0)
                sizeString = sizeString.substring(0, ptLoc);
            size = Float.parseFloat(sizeString);
        }
        Color color;
        if (colorString == null)
            color = defaultFont.color();
        else
            color = (MarkupParser.decodeColor(colorString));
        int style;
        if (styleString == null)
            style = defaultFont.style();
        else{
            style= Font.getStyleValue(styleString);//use all the styleStrings
        }            

        Font returnedFont = FontFactory.getFont(family, encoding, embedding, size, style, color);

        return returnedFont;
    }

    /**
     * Determine the pixel width in points of a particular peice of text based on the current font metrics.
     * @param someText           The text to measure
     * @return The width in points as a float
     * @see Font
     */
    public float getTextWidthPoint(String someText)
    {
        // Width at the current font size, kerning included.
        return getFont().getBaseFont().getWidthPointKerned(someText, getFont().size());
    }

    public float getMinimalWrappedWidthPoint(String somePossiblyDelimetedText)
    {
        List<List<String>[]> headerSets = getHeaderSets(somePossiblyDelimetedText, DEFAULT_HEADER_LINE_COUNT);
        float retVal = getMinimalRequiredWidthFromSet(headerSets);

        return retVal;
    }

    /**
     * Determine the minimal space attribution in inches for text wrapping by PDF header wrap routines
     * @param somePossiblyDelimetedText The text to determine fit for
     * @return a float representing the minimal space attribute in inches
     */
    public float getMinimalWrappedWidthInches(String somePossiblyDelimetedText)
    {
        float minPoints = 0.0f;

        List<List<String>[]> headerSets = getHeaderSets(somePossiblyDelimetedText, DEFAULT_HEADER_LINE_COUNT);
        minPoints = getMinimalRequiredWidthFromSet(headerSets);


        // Adds 6pt of padding per side plus 8%, then converts to inches. Example: 100pt gives (112
        // * 1.08) / 72 = 1.68 inches.
        return ((minPoints + 6.0f + 6.0f) * 1.08f) / 72.0f;

    }

    /**
     * Gets the absolute minimal width in inches required for a piece of text to be contained within a table header block based
     * on the current font size plus cell padding on both sides. This is different than the wrapped presentation
     * in getMinimalWrappedWidthInches.
     * @param someText    String Some text to measure
     * @return  A Float of the minimal width in inches this fn thinks should be allocated
     */
    public float getTextWidthInches(String someText)
    {
        // Allow the font to pad the width a little
        return ((getTextWidthPoint(someText) + 6.0f + 6.0f) * 1.08f) /
                72.0f;
    }

    /**
     * Builds the initial "stair step" header layout: one word per line, with all remaining
     * words on the last line, using at most maxLines lines.
     *
     * example for "My Cool Column":
     *
     * My
     *    Cool
     *        Column
     *
     */
    public List<String>[] getInitialHeaderConfiguration(String lineOfBreakableText, int maxLines)
    {
        StringTokenizer strTok = new StringTokenizer(lineOfBreakableText); // defaults to whitespace delimiters
        List<String> tokenList = new ArrayList<String>();

        while (strTok.hasMoreTokens())
            tokenList.add(strTok.nextToken());

        // The length is min(tokens, maxLines). Text that is empty or only whitespace gives an
        // empty array. Example: "A B C D E" with 3 lines gives [A], [B], [C D E].
        List<String>[] initialSet = new List[Math.min(tokenList.size(), maxLines)];

        for (int i = 0; i < initialSet.length; i++)
        {
            List<String> lineContentsList = new ArrayList<String>();

            if (i < initialSet.length - 1)
                lineContentsList.add(tokenList.get(i));
            else
            {
                for (int j = i; j < tokenList.size(); j++)
                    lineContentsList.add(tokenList.get(j));
            }
            initialSet[i] = lineContentsList;
        }

        return initialSet;
    }

    /**
     *  Get the possible arrangements that could be used by breaking an input line of text
     *  using the whitespace delimiter
     *
     * @param lineOfBreakableText  The piece of text that could be represented by a word wrapped block of text
     * @param maxLines             The maximum number of lines that the block should be composed of.
     * @return  A list of candidate line arrangements for this text
     */
    public List<List<String>[]> getHeaderSets(String lineOfBreakableText, int maxLines)
    {
        List<List<String>[]> retVal = new ArrayList<List<String>[]>();
        List<String>[] initialHeaderSet = getInitialHeaderConfiguration(lineOfBreakableText, maxLines);
        StringTokenizer strTok = new StringTokenizer(lineOfBreakableText);
        int tokenCount = strTok.countTokens();

        //
        // Add the initial "stair step" style header to the arrangements list,
        // then on each further pass shift one token from every line to the line above it
        //
        retVal.add(initialHeaderSet);
        List<String>[] prevSet = initialHeaderSet;
        List<String>[] prevInitialSet = initialHeaderSet;

        //
        // Only do len - lines passes since the array initialization handles these cases without having to shift out from under other words.
        //
        for (int pass = 0; pass < (tokenCount - maxLines) + 1; pass++)
        {
            if (pass > 0)
            {
                // A new pass moves the first token of each line up one line, bottom line first.
                // Example: [A], [B], [C D E] becomes [A B], [C], [D E].
                List<String> [] nextInitialSet = cloneSet(prevInitialSet);

                for (int index = nextInitialSet.length -1; index > 0; index--)
                    nextInitialSet[index -1].add(nextInitialSet[index].remove(0));

                retVal.add(nextInitialSet);
                prevSet = nextInitialSet;
                prevInitialSet = nextInitialSet;
            }

            int shiftFrom = 0;
            while (shiftFrom != -1)
            {
                // Working on a copy keeps the arrangements already added to retVal unchanged.
                List<String> [] nextSet = cloneSet(prevSet);

                shiftFrom = -1;
                // Find the last line, from the third one on, that holds more than one token
                for (int i = 2; i < nextSet.length; i++)
                    if (nextSet[i].size() > 1)
                        shiftFrom = i;

                if (shiftFrom != -1)
                {
                    nextSet[shiftFrom -1].add(nextSet[shiftFrom].remove(0));
                    retVal.add(nextSet);
                }
                prevSet = nextSet;
            }
        }
        return retVal;
    }

    /**
     * Picks the arrangement whose widest line is narrowest. An empty list returns Float.MAX_VALUE,
     * and an arrangement with no lines counts as width 0.
     */
    private float getMinimalRequiredWidthFromSet(List<List<String>[]> headerSets)
    {
        float minimalWidth = Float.MAX_VALUE;

        Iterator<List<String>[]> iterator = headerSets.iterator();
        while (iterator.hasNext())
        {
            List<String>[] headerSubSets = iterator.next();
            float maxSubHeader = 0.0f;

            for (int i = 0; i < headerSubSets.length; i++)
            {
                List<String> headerSubSet = headerSubSets[i];
                // Joins the line's tokens with single spaces; a line with no tokens gives "".
                String partialHeaderString = concat(headerSubSet, 0, headerSubSet.size() -1);
                float subHeaderWidth = getTextWidthPoint(partialHeaderString);
                if (subHeaderWidth > maxSubHeader)
                    maxSubHeader = subHeaderWidth;
            }
            if(maxSubHeader < minimalWidth)
                minimalWidth = maxSubHeader;
        }
        return minimalWidth;
    }


    private String concat(List<String> strArray, int start, int end)
    {
        String retVal = "";

        for (int i = start; i <= end; i++)
            retVal += strArray.get(i) + ((i < end) ? " " : "");

        return retVal;
    }

    private List<String> [] cloneSet(List<String> [] srcSet)
    {
        List<String>[] newSet = new List[srcSet.length];
        
        for (int i = 0; i < srcSet.length; i++)
        {
            // A shallow copy is enough because only token positions change, never the Strings. The
            // cast holds because every line is built as an ArrayList.
            newSet[i] = (List<String>)((ArrayList<String>)srcSet[i]).clone();
        }
        return newSet;
    }
}
