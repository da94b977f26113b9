/*
 * Builds the width specifiers (ColumnWidthMetric) for a datasource layout's columns. Each width
 * comes from the column's own width, or from a width-resource lookup by key, and its units are
 * mapped to "*", the report units, "px", "in" or "cm". When a column scales to its title,
 * getWidthSpecifier measures the header text in the header font and attaches that minimum width in
 * inches. Columns sharing a main header split its width across their alternate headers. Both
 * getColumnWidths overloads iterate the layout's column list and delegate each column to
 * getWidthSpecifier.
 */
package com.callazo.green.web.reports.enhancedreporting.util;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.report.layout.DatasourceLayout;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.report.layout.ReportLayoutDefinition;
import com.callazo.green.web.reports.enhancedreporting.BadReportDefinitionException;
import com.callazo.green.web.reports.enhancedreporting.pdf.PdfFontMapper;

import java.util.Iterator;
import java.util.List;

public class ColumnWidthContainer {
  DatasourceLayout reportLayout;
  /**
   * Cached at construction from reportLayout; supplies the width resource, the runtime locale and
   * the report units.
   */
  ReportLayoutDefinition reportLayoutDef;

  public ColumnWidthContainer(DatasourceLayout reportLayout) {
    this.reportLayout = reportLayout;
    reportLayoutDef = reportLayout.getReportLayoutDef();
  }

  /**
    Returns width specifiers with one proportional column per depth level, followed by
    the layout's columns without its first column.
   **/
  public ColumnWidthMetric[] getColumnWidths(int maxDepth) throws CoreNotFoundException {
    // Depth columns replace the layout's first column, so for maxDepth 3 and 5 layout columns the
    // array has 3 - 1 + 5 = 7 entries: three "1 *" entries, then columns 1 to 4.
    int physicalColumnCount = maxDepth - 1 + reportLayout.getColumnCount();
    ColumnWidthMetric[] widths = new ColumnWidthMetric[physicalColumnCount];
    int colNum = 0;
    // each depth level gets a proportional width of 1
    while (colNum < maxDepth) widths[colNum++] = new ColumnWidthMetric("1", "*");
    // Starts at index 1 because the first layout column is represented by the depth columns
    // already written.
    for (int index = 1; index < reportLayout.getColumnCount(); index++) {
      ReportColumn nextCol = reportLayout.getColumnList().get(index);
      widths[colNum] = getWidthSpecifier(nextCol, reportLayout.getReportLayoutDef().getUnits());
      colNum++;
    }
    return widths;
  }

  /**
    Returns a width specifier for every column of the layout.
   **/

  public ColumnWidthMetric[] getColumnWidths() throws CoreNotFoundException {
    ColumnWidthMetric[] widths = new ColumnWidthMetric[reportLayout.getColumnCount()];
    int colNum = 0;
    for (Iterator colIter = reportLayout.getColumnList().iterator(); colIter.hasNext(); ) {
      ReportColumn nextCol = (ReportColumn)colIter.next();
      widths[colNum++] = getWidthSpecifier(nextCol, reportLayout.getReportLayoutDef().getUnits());
    }
    return widths;
  }

  /**
   * Declares BadReportDefinitionException, which is thrown when columnDef is not in this layout's
   * column list.
   */
  private ColumnWidthMetric getWidthSpecifier(ReportColumn columnDef, String reportUnits) throws CoreNotFoundException, BadReportDefinitionException {
    // Returned unchanged when either the width or the width units are missing, which also drops
    // any measured header width.
    ColumnWidthMetric retVal = new ColumnWidthMetric("1", "*"); // default it
    String columnWidth = null;
    try {
      columnWidth = columnDef.getColumnWidth();
    } catch (CoreNotFoundException ex) {
      // Without an explicit width, the column's width key is resolved through the layout
      // definition's width resource; a result starting with "??" is treated as not found.
      String columnWidthKey = columnDef.getColumnWidthKey();
      columnWidth = reportLayoutDef.getColumnWidthResource().lookup(columnWidthKey);
      if (columnWidth.startsWith("??")) {
        throw new CoreNotFoundException("Could not find column-width using key \"" + columnWidthKey + "\"");
      }
    }
    // Defaults mean "scale to title, measuring wrapped text". A value of "nowrap" still scales but
    // measures the header as a single line. Any other non-"true" value skips measurement, leaving
    // neededWidth at 0.
    String scaleToTitle = "true";
    String scaleTitleWrap = "wrap";
    try {
      scaleToTitle = columnDef.getScaleToTitle();
      if (scaleToTitle.equalsIgnoreCase("nowrap")) {
        scaleTitleWrap = scaleToTitle;
        scaleToTitle = "true";
      }
    } catch (CJException e) {
          // do nothing
    }
    String mainHeaderText = null;
    String columnUnits = null;
    float neededWidth = 0F;
    if (scaleToTitle.equalsIgnoreCase ("true")) {
      mainHeaderText = columnDef.getHeader();
      // A missing header is measured as empty text, and the empty string is also what the
      // sub-header match below compares against.
      mainHeaderText = (mainHeaderText == null) ? "" : mainHeaderText;
      PdfFontMapper headerPdfFont = new PdfFontMapper(reportLayout.getReportLayoutDef ().getDefaultFontAttrs().getExpandedProperties(),
                                                      columnDef.getHeaderFontAttributes().getExpandedProperties(),
                                                      reportLayoutDef.getRuntimeReportLocale());

      // Wrapped mode takes the narrowest width the header can wrap to; otherwise the full
      // single-line text width is used.
      if (scaleTitleWrap.equalsIgnoreCase("wrap")) {
        neededWidth = headerPdfFont.getMinimalWrappedWidthInches (mainHeaderText);
      } else {
        neededWidth = headerPdfFont.getTextWidthInches(mainHeaderText);
      }

      if (columnDef.hasAlternateHeader()) {
        String scaleToAltTitle = "true";
        String scaleAltTitleWrap = "wrap";
        try {
          scaleToAltTitle = columnDef.getScaleToAltTitle();
          if (scaleToAltTitle.equalsIgnoreCase("nowrap")) {
            scaleAltTitleWrap = scaleToAltTitle;
            scaleToAltTitle = "true";
          }
        } catch (CJException e) {
          // do nothing
        }
        if (scaleToAltTitle.equals("true")) {
                // then alt. header will affect width of this col.
                //  ...so larger of Header & averageAltHeader should define final width
          List columnList = reportLayout.getColumnList();
          float totalNeededBySubheaders = 0F;
          int numberOfSubheaders = 0;
          float allocationWidthPortion = 0F;
          for (Iterator iterator = columnList.iterator(); iterator.hasNext(); ) {
            ReportColumn reportColumn = (ReportColumn)iterator.next();
            if (mainHeaderText.equals(reportColumn.getHeader())) {
              float minimalNeededBySubHeader = 0F;
              if (scaleAltTitleWrap.equalsIgnoreCase("wrap")) {
                minimalNeededBySubHeader = headerPdfFont.getMinimalWrappedWidthInches(reportColumn.getAlternateHeader());
              } else {
                minimalNeededBySubHeader = headerPdfFont.getTextWidthInches(reportColumn.getAlternateHeader());
              }
              totalNeededBySubheaders += minimalNeededBySubHeader;
              numberOfSubheaders++;
            }
          }
          if (numberOfSubheaders > 0) {
            // Any surplus of the main header is spread evenly. For example, a main header needing
            // 3.0 in over sub-headers needing 0.5, 0.7 and 0.6 in gives (3.0 - 1.8) / 3 = 0.4, so
            // the 0.7 in column needs 1.1 in.
            if (totalNeededBySubheaders < neededWidth) {
              allocationWidthPortion = (neededWidth - totalNeededBySubheaders) / numberOfSubheaders;
            }
            if (scaleAltTitleWrap.equalsIgnoreCase("wrap")) {
              neededWidth = headerPdfFont.getMinimalWrappedWidthInches(columnDef.getAlternateHeader()) + allocationWidthPortion;
            } else {
              neededWidth = headerPdfFont.getTextWidthInches(columnDef.getAlternateHeader()) + allocationWidthPortion;
            }
          } else {
            // A zero count means not even columnDef itself matched, so columnDef does not come
            // from this layout.
            throw new BadReportDefinitionException("ReportDefinition provided must be from the LayoutDefinition specified on object construction.");
          }
        }
      }
    }

    try {
      // Missing units are ignored here, and the default specifier is then returned.
      columnUnits = columnDef.getWidthUnits();
    } catch (CJException e) {
    }
    if ((columnWidth != null) && (columnUnits != null)) {
      // non-numeric widths are passed on without units
      try {
        // Parsing only tests whether the width is numeric; a non-numeric width keeps its text with
        // empty units and the measured minimum.
        Double.parseDouble(columnWidth);
      } catch (NumberFormatException e) {
        return new ColumnWidthMetric(columnWidth, "", neededWidth); // include minimum needed if available
      }
      if (columnUnits.equalsIgnoreCase("proportional")) {
        retVal = new ColumnWidthMetric(columnWidth, "*", neededWidth);
      } else if (columnUnits.equalsIgnoreCase("units")) {
        retVal = new ColumnWidthMetric(columnWidth, reportUnits, neededWidth);
      } else if (columnUnits.equalsIgnoreCase("absolute")) {
        retVal = new ColumnWidthMetric(columnWidth, "px", neededWidth);
      } else if (columnUnits.equalsIgnoreCase("in")) {
        retVal = new ColumnWidthMetric(columnWidth, "in", neededWidth);
      } else if (columnUnits.equalsIgnoreCase("cm")) {
        retVal = new ColumnWidthMetric(columnWidth, "cm", neededWidth);
      } else {
        // Unrecognised unit names fall back to proportional sizing.
        retVal = new ColumnWidthMetric(columnWidth, "*", neededWidth);
      }
    }
    return retVal;
  }

  public ColumnWidthMetric getWidthSpecifier(ReportColumn columnDef) throws CoreNotFoundException {
    // The report-level units are passed for columns whose width units are 'units'.
    return getWidthSpecifier(columnDef, reportLayoutDef.getUnits());
  }
}
