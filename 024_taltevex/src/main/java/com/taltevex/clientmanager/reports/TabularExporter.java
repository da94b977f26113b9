/*
 * Writes a tabular report into a PDF document as one table. The header row lists the titles of the
 * report type's visible columns, with widths taken from each column's width. Each trial then adds
 * one row, looking up each visible column's value by identifier and formatting it by its runtime
 * type.
 */
package com.taltevex.clientmanager.reports;

import com.taltevex.clientmanager.export.ExportUtils;
import com.taltevex.clientmanager.export.ReportExporter;
import com.lowagie.text.BadElementException;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;

import java.text.DecimalFormat;
import java.util.Iterator;

/**
 * Class for exporting a tabular report.
 */
class TabularExporter extends ReportExporter {
  /**
   * Constructs a report exporter for the given tabular report.
   */
  public TabularExporter(TabularReport r) {
    super(r);
    // Kept with its TabularReport type so the body code can reach the report type and its trials.
    _rpt = r;
  }

  /**
   * Adds the report's body, as a table of its visible columns, to the
   * given document.
   * @exception BadElementException if a cell is malformed.
   * @exception DocumentException if PDF is invalid.
   */
  public void fillWithAbbreviatedBody(Document doc) throws BadElementException, DocumentException {
    TabularSchema.ReportType rtype = _rpt.getReportType();
    TabularSchema.Column[] columns = rtype.getVisibleColumns();
    // Up to two decimals with trailing zeros dropped, e.g. 3.14159 gives "3.14" and 2.0 gives "2".
    DecimalFormat nf = new DecimalFormat("#.##");
    // One table column per visible report column, stretched to the full page width.
    com.lowagie.text.Table tbl = new com.lowagie.text.Table(columns.length);
    int[] widths = new int[columns.length];
    tbl.setBorderWidth(1);
    tbl.setWidth(100);
    // Add header.
    for (int i = 0; i < columns.length; i++) {
      com.lowagie.text.Cell cell = new com.lowagie.text.Cell(new com.lowagie.text.Phrase(columns[i].getTitle(),
                                                                                          _HEADER_FONT));
      cell.setHeader(true);
      tbl.addCell(cell);
      widths[i] = columns[i].getWidth();
    }
    // The column width settings become the table's column widths, in the same order as the header
    // cells.
    tbl.setWidths(widths);
    // Marks the cells added so far as the header.
    tbl.endHeaders();
    // Add values.
    Iterator i = _rpt.trialIterator();
    while (i.hasNext()) {
      TabularReport.Trial t = (TabularReport.Trial)i.next();
      for (int j = 0; j < columns.length; j++) {
        // Each trial adds exactly one cell per visible column, so rows stay aligned.
        Object cell = t.get(columns[j].getIdentifier());
        if (cell instanceof Boolean) {
          if (((Boolean)cell).booleanValue()) {
            tbl.addCell(new com.lowagie.text.Phrase("Yes",
                                                    ExportUtils.DATA_FONT));
          } else {
            tbl.addCell(new com.lowagie.text.Phrase("No",
                                                    ExportUtils.DATA_FONT));
          }
        } else if (cell instanceof Double) {
          tbl.addCell(new com.lowagie.text.Phrase(nf.format(((Double)cell).doubleValue()),
                                                  ExportUtils.DATA_FONT));
        } else if (cell != null) {
          tbl.addCell(new com.lowagie.text.Phrase(cell.toString(),
                                                  ExportUtils.DATA_FONT));
        } else {
          // A missing value still adds an empty cell to keep the row's cell count.
          tbl.addCell(new com.lowagie.text.Phrase("", ExportUtils.DATA_FONT));
        }
      }     
    }
    doc.add(tbl);
  }

  private TabularReport _rpt;
  /**
   * Bold Helvetica at 10 points for the column titles.
   */
  private static final Font _HEADER_FONT = FontFactory.getFont(FontFactory.HELVETICA_BOLD,
                                                               10,
                                                               com.lowagie.text.Font.BOLD);
}
