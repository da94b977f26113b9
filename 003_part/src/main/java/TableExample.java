/*
 * Writes TableExample.pdf on a landscape letter page with metadata, a page-numbered footer and a
 * title header, then one table whose column count follows raceList. The widths array gives the
 * first label column whatever is left of 100 after the equal data columns. Each row adds one label
 * cell plus two cells per list entry, so the cells in a row match the table's columns. The header
 * is replaced for each element before newPage(), and one catch prints any exception.
 */
import com.lowagie.text.Cell;
import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.PageSize;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.Table;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TableExample {

  public static void main(String[] args) {

    // Sizes are in points, and PageLeftMargin is used as the margin on all four sides.
    int TitleFontSize = 10;
    int PageFontSize = 8;
    int PageDataSize = 7;
    int RaceDataSize = 5;
    int PageLineSpacing = 12;
    int PageLeftMargin = 36;

    try {
      FileOutputStream output = new FileOutputStream("TableExample.pdf");

      // rotate() swaps width and height, which gives a landscape page.
      Document document = new Document(PageSize.LETTER.rotate());
      PdfWriter writer = PdfWriter.getInstance(document, output);

      document.addCreator("iText library (www.lowagie.com/iText)");
      String title = "TableExample Title";
      document.addTitle(title);
      document.addAuthor("Test User");
      document.setMargins(
        PageLeftMargin,
        PageLeftMargin,
        PageLeftMargin,
        PageLeftMargin
      );

      // The true flag makes iText append the current page number after the phrase, so the footer
      // reads Page: 1, Page: 2 and so on.
      HeaderFooter footer = new HeaderFooter(
        new Phrase(
          "Page: ",
          FontFactory.getFont(
            FontFactory.HELVETICA,
            PageFontSize,
            Font.NORMAL
          )
        ),
        true
      );
      footer.setBorder(Rectangle.TOP);
      // The footer and the header below are set before open() so the first page already carries
      // them; the header is then replaced inside the loop.
      document.setFooter(footer);

      // With false, this header shows only the title and no page number.
      HeaderFooter header = new HeaderFooter(
        new Phrase(
          title,
          FontFactory.getFont(
            FontFactory.HELVETICA_BOLD,
            TitleFontSize,
            Font.NORMAL
          )
        ),
        false
      );
      header.setBorder(Rectangle.BOTTOM);
      document.setHeader(header);

      document.open();

      Rectangle pageSize = document.getPageSize();
      // Page height less two margins; for rotated letter this is 612 - 36 * 2 = 540.
      int PageTopLine = (int) pageSize.height() - PageLeftMargin * 2;

      Font pageTitleFont = FontFactory.getFont(
        FontFactory.HELVETICA,
        TitleFontSize,
        Font.BOLD
      );
      Font pageDataFont = FontFactory.getFont(FontFactory.HELVETICA, PageFontSize);
      Font pageDataBoldFont = FontFactory.getFont(
        FontFactory.HELVETICA,
        PageFontSize,
        Font.BOLD
      );
      Font raceDataBoldFont = FontFactory.getFont(
        FontFactory.HELVETICA,
        PageDataSize,
        Font.BOLD
      );
      Font raceDataFont = FontFactory.getFont(
        FontFactory.HELVETICA,
        PageDataSize
      );
      Font raceDataFontSmall = FontFactory.getFont(
        FontFactory.HELVETICA,
        RaceDataSize,
        Font.BOLD
      );
      List raceList = new ArrayList();
      raceList.add("A");
      // Two columns per list entry, one for the empty cell and one for the count, so one entry
      // gives 2.
      int columns = raceList.size() * 2;
      // 80 / columns is integer division done before the float conversion: 80 / 2 gives 40.0, but
      // three entries (6 columns) would give 13.0.
      float width = 80 / columns;
      float[] widths = new float[columns + 1];
      for (int count = 0; count < columns; count++) {
        widths[count + 1] = width;
      }
      // The label column takes the rest of 100: 100 - 40 * 2 = 20, so widths is {20, 40, 40}; with
      // 6 columns it would be 100 - 78 = 22.
      widths[0] = (float) 100.0 - width * columns;
      // This loop runs once, for element 0, and each pass starts a new page with its own table.
      for (int count = 0; count < 1; count++) {
        header = new HeaderFooter(
          new Phrase(
            title + " (Element " + count + ")",
            FontFactory.getFont(
              FontFactory.HELVETICA_BOLD,
              TitleFontSize,
              Font.NORMAL
            )
          ),
          false
        );
        header.setBorder(Rectangle.BOTTOM);
        // Setting the header before newPage() makes the new page show this element's title; iText
        // skips newPage() on a page it takes as empty, so the writer is told the page is not empty.
        document.setHeader(header);
        writer.setPageEmpty(false);
        document.newPage();
        // One label column plus the data columns, which matches the length of the widths array.
        Table table = new Table(columns + 1);
        table.setBorderColor(new Color(0, 0, 0));
        table.setBorderWidth(1);
        table.setBorder(Rectangle.TOP + Rectangle.BOTTOM + Rectangle.LEFT + Rectangle.RIGHT);
        table.setCellpadding(0);
        table.setCellspacing(1);
        table.setCellsFitPage(true);
        table.setTableFitsPage(false);
        table.setDefaultCellBorder(Rectangle.TOP + Rectangle.BOTTOM + Rectangle.LEFT + Rectangle.RIGHT);
        table.setDefaultCellBorderWidth(1);
        table.setDefaultCellBorderColor(new Color(0, 0, 0));
        table.setDefaultColspan(1);
        table.setDefaultRowspan(1);
        table.setWidth(100);
        table.setWidths(widths);
		Cell dataCell;
		// Each pass adds one full row: a title cell, then one empty cell and one count cell per
		// list entry, which is columns + 1 cells in all.
		for (int kount = 0; kount < 2; kount++) {
		  dataCell = new Cell(
			new Phrase(kount + 1 + ". A title of some sort", raceDataFont)
		  );
		  dataCell.setVerticalAlignment(Table.ALIGN_MIDDLE);
		  dataCell.setHorizontalAlignment(Table.ALIGN_LEFT);
		  dataCell.setBorder(Rectangle.TOP + Rectangle.BOTTOM + Rectangle.LEFT + Rectangle.RIGHT);
		  dataCell.setColspan(1);
		  table.addCell(dataCell);

		  String name;
		  String countString;

		  Iterator raceIt = raceList.iterator();
		  raceIt = raceList.iterator();
		  // Empty cell per race entry
		  while (raceIt.hasNext()) {
			name = (String) raceIt.next();
			countString = "";
			dataCell = new Cell();
			dataCell.setVerticalAlignment(Table.ALIGN_MIDDLE);
			dataCell.setHorizontalAlignment(Table.ALIGN_RIGHT);
			dataCell.setBorderWidth(1);
			dataCell.setBorder(Rectangle.TOP + Rectangle.BOTTOM + Rectangle.LEFT + Rectangle.RIGHT);
			dataCell.setColspan(1);
			table.addCell(dataCell);
		  }

		  raceIt = raceList.iterator();
		  while (raceIt.hasNext()) {
			name = (String) raceIt.next();
			countString = "3";
			dataCell = new Cell(new Phrase(countString, raceDataFont));
			dataCell.setVerticalAlignment(Table.ALIGN_MIDDLE);
			dataCell.setHorizontalAlignment(Table.ALIGN_RIGHT);
			dataCell.setBorder(Rectangle.TOP + Rectangle.BOTTOM + Rectangle.LEFT + Rectangle.RIGHT);
			dataCell.setColspan(1);
			table.addCell(dataCell);
		  }
		}
        document.add(table);
      }

      document.close();
      output.close();
    }
    catch (Exception e) {
      System.out.println("Exception: " + e);
    }
  }
}
