/*
 * Builds a one-page PDF named temp.pdf that holds a three-column table whose third cell carries
 * one very long unbroken word, which the table layout has to wrap or split. The document is
 * created, bound to a PdfWriter, opened, filled and closed in that order, and any of the three
 * caught exceptions is printed and ends the run.
 */
import com.lowagie.text.BadElementException;
import com.lowagie.text.Cell;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.PageSize;
import com.lowagie.text.Table;
import com.lowagie.text.pdf.PdfWriter;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class Pdf_Test {

  public static void main(String[] args) {

    try {
    // A4 page with 50-point margins on the left, right, top and bottom.
    Document doc = new Document(PageSize.A4, 50, 50, 50, 50);
    // The writer is attached before open() so that the content added afterwards goes to the file.
    PdfWriter.getInstance(doc, new FileOutputStream("temp.pdf"));
    doc.open();
    Table table = new Table(3);
    table.setBorder(Table.TOP);
    // With this off, a cell is not held to fitting within one page; the long third cell is the
    // content that exercises this.
    table.setCellsFitPage(false);

    Cell a = new Cell("");
    Cell b = new Cell("Two");
    Cell c = new Cell("ThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThreeThree");
    // Cells fill the three columns left to right, so these three make exactly one row, and the
    // empty first cell still takes up its column.
    table.addCell(a);
    table.addCell(b);
    table.addCell(c);
    doc.add(table);
    
    // close() finishes the PDF, and it is skipped when any caught exception is thrown above.
    doc.close();
      } 
    catch (BadElementException e) {      
      e.printStackTrace();
    } catch (DocumentException e) {
      e.printStackTrace();
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    }
  }
}
