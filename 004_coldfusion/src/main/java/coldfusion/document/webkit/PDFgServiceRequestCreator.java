/*
 * Turns a DocumentSettingsWebkit into the XML text of a PDF conversion request by appending
 * Setting elements to a StringBuffer. The three public builders differ in wrapper and setting set:
 * a full ConvertPDF request with source and base URL, a ConvertPDF opening with the shared
 * settings, and a PDFTask per section with URL, MIME type, credentials and margins. The addEntry
 * overloads decide whether a setting appears at all: null strings and negative numbers are
 * dropped, and booleans always appear. String values are XML-escaped before appending, while
 * booleans and numbers are appended as Java prints them.
 */
package coldfusion.document.webkit;

import coldfusion.document.webkit.core.DocumentSettingsWebkit;
import coldfusion.document.webkit.core.HtmlToPdfMargin;
import coldfusion.document.webkit.core.HtmlToPdfPageLayout;
import coldfusion.runtime.RequestMonitor;
import coldfusion.vfs.VFSFileFactory;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Builds the XML request strings sent to the PDFg service, one
 * {@code <Setting name='...' value='...'/>} element per conversion option.
 */
public final class PDFgServiceRequestCreator {
    private static final String VALUE = "' value='";
    private static final String SETTING_NAME = "<Setting name='";

    private static final String AUTHPASSWORD = "<Setting name='AuthPassword' value='";
    private static final String AUTHUSER = "<Setting name='AuthUser' value='";
    private static final String DEVWATERMARK = "<Setting name='AddDeveloperWatermark' value='";
    private static final String BOOKMARKS = "<Setting name='Bookmarks' value='";
    private static final String FONTEMBED = "<Setting name='FontEmbed' value='";
    private static final String SCALE = "<Setting name='Scale' value='";
    private static final String ORIENTATION = "<Setting name='Orientation' value='";
    private static final String PAGEHEIGHT = "<Setting name='PageHeight' value='";
    private static final String PAGEWIDTH = "<Setting name='PageWidth' value='";
    private static final String MARGINBOTTOM = "<Setting name='MarginBottom' value='";
    private static final String MARGINTOP = "<Setting name='MarginTop' value='";
    private static final String MARGINRIGHT = "<Setting name='MarginRight' value='";
    private static final String MARGINLEFT = "<Setting name='MarginLeft' value='";
    private static final String MIMETYPE = "<Setting name='MimeType' value='";
    private static final String OVERWRITE = "<Setting name='Overwrite' value='";
    private static final String DESTFILE = "<Setting name='DestFile' value='";
    private static final String BASEURL = "<Setting name='BaseURL' value='";
    private static final String SOURCEURL = "<Setting name='SourceURL' value='";
    private static final String HEADERFOOTER = "<Setting name='HeaderFooter' value='";
    private static final String CONVERSION_TIMEOUT = "<Setting name='ConversionTimeout' value='";

    /**
     * Opens a request; of the builders, only buildConvertPDFRequest appends END_OPERATION itself.
     */
    private static final String CONVERT_PDF = "<PDFConversion><PDFOperation name='ConvertPDF'>";
    public static final String END_OPERATION = "</PDFOperation></PDFConversion>";
    private static final String TASK_START_ELEMENT = "<PDFTask>";
    private static final String TASK_END_ELEMENT = "</PDFTask>";
    /**
     * Closes each Setting element, so every value sits inside a single-quoted attribute.
     */
    private static final String END_ELEMENT = "'/>";


    /**
     * Yields a PDFTask holding only the per-section settings; no ConvertPDF wrapper is added here.
     */
    public static String buildSectionConvertPDFRequestTask(final DocumentSettingsWebkit sectionSettings) {
        final StringBuffer initData = new StringBuffer();

        initData.append(TASK_START_ELEMENT);
        addSectionConvertData(sectionSettings, initData);
        initData.append(TASK_END_ELEMENT);

        return initData.toString();
    }

    /**
     * The result ends after the common settings, with PDFOperation and PDFConversion still open;
     * END_OPERATION is the public text that closes them. No SourceURL or BaseURL is written here.
     */
    public static String buildConvertPDFRequestForSection(final DocumentSettingsWebkit pdfSettings) {
        final StringBuffer initData = new StringBuffer();

        initData.append(CONVERT_PDF);
        addCommonConversionData(pdfSettings, initData);
        return initData.toString();
    }

    public static String buildConvertPDFRequest(final DocumentSettingsWebkit pdfSettings) {
        final StringBuffer initData = new StringBuffer();

        initData.append(CONVERT_PDF);
        //** Escape the URL value
        addEntry(initData, SOURCEURL, StringEscapeUtils.escapeXml(StringEscapeUtils.unescapeXml(pdfSettings.getPageURL())));
        // A null base URL stays null through escapeXml and is then left out by addEntry.
        addEntry(initData, BASEURL, StringEscapeUtils.escapeXml(pdfSettings.getBaseURL()));
        addCommonConversionData(pdfSettings, initData);
        initData.append(END_OPERATION);
        return initData.toString();
    }

    private static void addCommonConversionData(final DocumentSettingsWebkit pdfSettings, final StringBuffer initData) {

        final String outputFile = pdfSettings.getOutputFile();
        // DestFile is written only for a non-null path that VFSFileFactory does not report as a
        // virtual file; otherwise the request carries no destination.
        if (outputFile != null && !VFSFileFactory.checkIfVFile(outputFile)) {
            addEntry(initData, DESTFILE, StringEscapeUtils.escapeXml(outputFile));
        }

        // Boolean settings are always written, as lowercase true or false from
        // StringBuffer.append.
        addEntry(initData, OVERWRITE, pdfSettings.isOverwrite());
        addEntry(initData, MIMETYPE, StringEscapeUtils.escapeXml(pdfSettings.getMimeType()));

        addEntry(initData, ORIENTATION, pdfSettings.getPageLayout().getOrientation());

        addEntry(initData, SCALE, pdfSettings.getScale());

        addEntry(initData, FONTEMBED, pdfSettings.isFontEmbed());
        // Bookmarks is sent as uppercase TRUE or FALSE, so it goes through the String overload
        // instead of the boolean one.
        addEntry(initData, BOOKMARKS, pdfSettings.isBookmark() ? "TRUE" : "FALSE");
        addEntry(initData, DEVWATERMARK, pdfSettings.isAddDevWatermark());

        addEntry(initData, HEADERFOOTER, pdfSettings.isShowHeader());

        // Escaping covers apostrophes too, so a password containing ' cannot end the single-quoted
        // value early.
        addEntry(initData, AUTHUSER, StringEscapeUtils.escapeXml(pdfSettings.getAuthUser()));
        addEntry(initData, AUTHPASSWORD, StringEscapeUtils.escapeXml(pdfSettings.getAuthPassword()));
        // Width and height are multiplied by 72 before sending; a width of 8.5 is written as
        // 612.0. A negative product is left out by the numeric overloads.
        addEntry(initData, PAGEWIDTH, pdfSettings.getPageLayout().getPagewidth() * 72);
        addEntry(initData, PAGEHEIGHT, pdfSettings.getPageLayout().getPageheight() * 72);

        addMargins(pdfSettings, initData);

        // Determine the request timeout for this thread
        final long requestTimeout = RequestMonitor.getRequestTimeout();
        // A negative timeout drops ConversionTimeout entirely; zero is still sent.
        addEntry(initData, CONVERSION_TIMEOUT, requestTimeout);
    }

    /**
     * Output file, page size, scale and the boolean flags are not part of a section task; they
     * come only from the common data.
     */
    private static void addSectionConvertData(final DocumentSettingsWebkit sectionSettings, final StringBuffer initData) {
        addEntry(initData, SOURCEURL, StringEscapeUtils.escapeXml(StringEscapeUtils.unescapeXml(sectionSettings.getPageURL())));
        addEntry(initData, BASEURL, StringEscapeUtils.escapeXml(sectionSettings.getBaseURL()));
        addEntry(initData, MIMETYPE, StringEscapeUtils.escapeXml(sectionSettings.getMimeType()));
        addEntry(initData, AUTHUSER, StringEscapeUtils.escapeXml(sectionSettings.getAuthUser()));
        addEntry(initData, AUTHPASSWORD, StringEscapeUtils.escapeXml(sectionSettings.getAuthPassword()));
        addMargins(sectionSettings, initData);
    }

    /**
     * Null means the setting is absent; an empty string is still written as an empty value.
     */
    private static void addEntry(final StringBuffer initData, final String key, final String value) {
        if (value != null) {
            initData.append(key);
            initData.append(value);
            initData.append(END_ELEMENT);
        }
    }

    private static void addEntry(final StringBuffer initData, final String key, final boolean value) {
        initData.append(key);
        initData.append(value);
        initData.append(END_ELEMENT);
    }

    /**
     * Values below zero are treated as unset and produce no element.
     */
    private static void addEntry(final StringBuffer initData, final String key, final long value) {
        if (value >= 0) {
            initData.append(key);
            initData.append(value);
            initData.append(END_ELEMENT);
        }
    }

    private static void addEntry(final StringBuffer initData, final String key, final double value) {
        if (value >= 0) {
            initData.append(key);
            initData.append(value);
            initData.append(END_ELEMENT);
        }
    }

    /**
     * Each margin uses -1 as unset and is then skipped; any other value is multiplied by 72 and
     * goes through the String overload, which does not check the sign, so a left margin of 2
     * becomes 144 and -2 becomes -144. A null layout writes no margins.
     */
    private static void addMargins(final DocumentSettingsWebkit pdfSettings, final StringBuffer initData) {
        final HtmlToPdfPageLayout pageLayout = pdfSettings.getPageLayout();
        if (pageLayout != null) {
            final HtmlToPdfMargin margin = pageLayout.getMargin();
            if (margin.getLeft() != -1) {
                addEntry(initData, MARGINLEFT, String.valueOf(margin.getLeft() * 72));
            }
            if (margin.getRight() != -1) {
                addEntry(initData, MARGINRIGHT, String.valueOf(margin.getRight() * 72));
            }
            if (margin.getTop() != -1) {
                addEntry(initData, MARGINTOP, String.valueOf(margin.getTop() * 72));
            }
            if (margin.getBottom() != -1) {
                addEntry(initData, MARGINBOTTOM, String.valueOf(margin.getBottom() * 72));
            }
        }
    }

}
