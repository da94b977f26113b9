package com.galvovo.ui;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.galvovo.model.CellValue;
import com.galvovo.properties.Messages;
import com.galvovo.uimodel.TableModelImpl;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import javax.swing.table.TableModel;

/**
 * Handles the file interaction like load/save
 *
 */
public class FileHandler extends FileDialog{

	private static final long serialVersionUID = 1L;

	private BaseFont bfCourier 		= null;
	private BaseFont bfHelvetica 	= null;
	private BaseFont bfHelveticaBold= null;
	private String codePage 		= "Cp1250";	
	private boolean fontEmbedded 	= false;
		
	public FileHandler(Frame parent, String title, int type){
		super(parent,title,type);
		
		// set GUI attributes – dimension and preferred size
		Dimension d = new Dimension(800, 300);
		setSize(d);
		setPreferredSize(d);
		
		// set default file name
		if(title.equals(Messages.getString("File.SavePdf"))){ //$NON-NLS-1$
			setFile( "Sudoku.pdf" ); //$NON-NLS-1$
		}else if(title.equals(Messages.getString("File.SaveBook"))){ //$NON-NLS-1$
			setFile( "Sudoku_book.pdf" ); //$NON-NLS-1$
		}else if(title.equals(Messages.getString("File.SaveTxt"))){ //$NON-NLS-1$
			setFile( "Sudoku.txt" ); //$NON-NLS-1$
		}else if(title.equals(Messages.getString("File.LoadTxt"))){ //$NON-NLS-1$
			setFile( "*.txt" ); //$NON-NLS-1$
		}
		
		// initialize fonts
		if((getFile()).endsWith("pdf")){ //$NON-NLS-1$
			try {
				bfCourier 	 	= BaseFont.createFont("Courier",    codePage, fontEmbedded); //$NON-NLS-1$ //$NON-NLS-2$
				bfHelvetica  	= BaseFont.createFont("Helvetica",  codePage, fontEmbedded); //$NON-NLS-1$ //$NON-NLS-2$
				bfHelveticaBold = BaseFont.createFont("Helvetica-Bold", codePage, fontEmbedded); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * saves the provided table model to the file denoted by filename as a simple txt document.
	 * 
	 * @param model
	 * @param path
	 * @param fileName
	 */
	public void saveSudokuAsTXT(TableModel model, String path, String fileName ){

		// The path is concatenated as given, so it must already end with a separator; the file is
		// created or overwritten.
		File f = new File(path + fileName);		// create file 

		BufferedWriter bw = null;
		try {
			bw = new BufferedWriter(new FileWriter(f));	// use buffered writer for text

			// write content of table model to file		
			for(int i=0; i<9; i++){		// table rows
				for(int j=0; j<9; j++){	// table col
					CellValue cv = (CellValue)model.getValueAt(i,j);
					if(cv!=null){
						// Each cell takes exactly two characters: the value and then "f" for a
						// fixed cell or a space, giving 18 characters per row that
						// loadSudokuFromTXT reads back in pairs.
						bw.write( cv.toString()+ (cv.isFixed()?"f":" ")); //$NON-NLS-1$
					}else{	// if there is no value write "X"
						// Empty cells are written as "X " so every row keeps the
						// two-characters-per-cell width.
						bw.write("X "); //$NON-NLS-1$
					}						
				}
				bw.newLine(); // end each table row with a line break
			}
			// If a write throws, the writer is closed below and the partial file remains.
			bw.close();		// close writer

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(bw != null){
				try { bw.close(); } catch (IOException e) { e.printStackTrace(); }
			}
		}
	}

	/**
	 * loads the Data from the provided txt file into the sudoku model
	 * @param model
	 * @param path
	 * @param filename
	 * @return false if the file could not be read
	 */
	public boolean loadSudokuFromTXT(TableModelImpl model, String path, String filename){

		boolean success = true;
		File f = new File(path + filename);

		// The model is cleared before reading, so a failed load leaves it partly filled rather
		// than unchanged.
		model.clearModel();
		char[] cbuf = new char[2];
		
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(f));

			// read table cells and add values to table (ignoring lines)
			for(int i=0; i<9; i++){		// table rows
				for(int j=0; j<9; j++){	// table col
					
					// The buffer is cleared first so a pair cut short is not taken from the
					// previous cell; a file with too few cells fails to load.
					cbuf[0] = ' '; cbuf[1] = ' ';
					if(br.read(cbuf,0,2) < 0){
						throw new IOException("Unexpected end of file"); //$NON-NLS-1$
					}
					// Only '1' to '9' count as values; '0', 'X', a space or any other character
					// leaves the cell empty.
					if (cbuf[0] > '0' && cbuf[0] <= '9' ){
						// Subtracting 48, the code of '0', turns the digit character into its
						// number, for example '7' (55) gives 7.
						model.setValueAt( new Integer( cbuf[0] - 48 ), i, j);
						if(cbuf[1] == 'f'){
							((CellValue)model.getValueAt(i, j)).setFixed(true);
						}
					}else{
						model.setValueAt( null, i, j);
					}
				}
				// Skips the rest of the line, including the line break written after each row of
				// nine pairs.
				br.readLine();
			}
			br.close();
		} catch (IOException e) {
			success = false;
		} finally {
			if(br != null){
				try { br.close(); } catch (IOException e) { e.printStackTrace(); }
			}
		}	
		return success;
	}


	public void saveSudokuAsPDF(TableModelImpl model, String path, String fileName ){
		FileOutputStream fos = null;
		try {
			Document document = new Document();
			fos = new FileOutputStream(path + fileName);
			PdfWriter writer = PdfWriter.getInstance(document, fos);

			// add required Pdf properties
			addPdfProperties(document);

			float pageWidth = document.getPageSize().width();
			float pageHeight = document.getPageSize().height();
			// On a 595-point-wide page this gives (595-100)/9 = 55 points per cell, leaving 50
			// points on each side.
			float cellSize = (pageWidth -100) /9; // cell size: 1/9 of the page width minus margins

			PdfPTable pdfTable = new PdfPTable(9); 
			pdfTable.setHorizontalAlignment(Element.ALIGN_CENTER);

			// The level string becomes part of the message key, so each level needs its own
			// "FileHandler.Sudoku - ..." entry.
			String title = Messages.getString("FileHandler.Sudoku - " + model.getLevelString()); //$NON-NLS-1$
			addModelToPdfTable(pdfTable, model, cellSize, title );

			document.open();
			// writes content to pdf file – write model table centered on the page
			pdfTable.writeSelectedRows(0, -1, (pageWidth - pdfTable.getTotalWidth())/2, 
					(pageHeight + pdfTable.getTotalHeight())/2, writer.getDirectContent());
			document.close();


		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(fos != null){
				try { fos.close(); } catch (IOException e) { e.printStackTrace(); }
			}
		}
	}

	private void addPdfProperties(Document document) {
		document.addTitle("Sudoku"); //$NON-NLS-1$
		document.addAuthor(Messages.getString("FileHandler.pdfAuthor")); //$NON-NLS-1$
		document.addSubject(Messages.getString("FileHandler.pdfSubject")); //$NON-NLS-1$
		document.addKeywords(Messages.getString("FileHandler.pdfKeywords")); //$NON-NLS-1$
		document.addCreator(Messages.getString("FileHandler.pdfCreator")); //$NON-NLS-1$
		document.addCreationDate();
	}

	private void addModelToPdfTable(PdfPTable pdfTable, TableModelImpl model, float cellSize, String title){
		// Digits use three quarters of the cell size and the title two thirds of that, for example
		// 55 gives 41.25 and 27.5 points.
		float gr_fonte = cellSize*3/4;
		Font targetFont = new Font( bfHelveticaBold, gr_fonte );
		// title cell spanning the whole table row
		PdfPCell pdfCell = new PdfPCell( new Paragraph(title, new Font( bfHelvetica, gr_fonte*2/3 ) )); // set title
		
		pdfCell.setColspan(9);
		pdfCell.setFixedHeight(cellSize*3/4+6);
		pdfCell.setHorizontalAlignment(Element.ALIGN_CENTER);
		pdfCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		pdfCell.setNoWrap(true);
		pdfTable.addCell(pdfCell);

		String cellValue = " "; //$NON-NLS-1$
		for(int i = 0; i < 9; i++){ 
			for(int j = 0; j < 9; j++){ 
				// set cell content
				cellValue = model.getValueAt(i, j).toString();
				pdfCell = new PdfPCell( new Paragraph( cellValue, targetFont) );// font Size
				// configure cell
				pdfCell.setColspan(1);
				pdfCell.setFixedHeight(cellSize);
				pdfCell.setBorder(2);
				pdfCell.setHorizontalAlignment(Element.ALIGN_CENTER);
				pdfCell.setVerticalAlignment(Element.ALIGN_TOP);
				// adding border line - 1.2f defines thick line and 0.2f thin line
				pdfCell.setBorderWidthLeft(j==0?1.2f:j%3==0?1.2f:0.2f);
				if(j==8)
					pdfCell.setBorderWidthRight(1.2f);
				// Rows 2, 5 and 8 get a thick bottom edge and row 0 a thick top edge.
				pdfCell.setBorderWidthBottom(i==8?1.2f:i%3==2?1.2f:0.2f);
				if(i==0)
					pdfCell.setBorderWidthTop(1.2f);

				pdfCell.setNoWrap(true);
				// writes content of cell into table
				pdfTable.addCell(pdfCell);
			}
		}
		// Must be set before writeSelectedRows, which uses this width for placement.
		pdfTable.setTotalWidth(cellSize*9);
	}

	public void saveSudokusAsPDFBook(ArrayList sudokuVector, ArrayList solutionVector, String path, String fileName, String uuid){

		FileOutputStream fos = null;
		try {
			Document document = new Document();
			fos = new FileOutputStream( path + fileName);
			PdfWriter writer = PdfWriter.getInstance(document, fos);

			// add pdf properties
			addPdfProperties(document);

			document.open();
			int page_number = 0;

			float pageWidth = document.getPageSize().width();
			float pageHeight = document.getPageSize().height();

			// size of a cell in sudoku PdfTable
			float cellSize = (pageHeight - 140)/20; 

			PdfContentByte pdfContentByte = writer.getDirectContent();
			
			// add title
			addTitleToPdfDocument(document, Messages.getString("FileHandler.title"), 80, Messages.getString("FileHandler.subTitle")); //$NON-NLS-1$ //$NON-NLS-2$
			
			// background watermark
			writeRandomToPdf(pageWidth, pdfContentByte, document.getPageSize().height()/4*3);

			// write page footline
			page_number++;
			writePdfFootline( uuid, pageWidth, pdfContentByte, page_number );

			// write sudokus to PdfTable - two tables on a page
			int part_page = 1;	// boolean - 1 = first half, 0 = second half
			int sudoku_number = 0;
			// Both lists are consumed: each model is removed after it is drawn, so the caller's
			// lists are empty afterwards.
			while (!sudokuVector.isEmpty()) {

				++sudoku_number;
				
				// add new page for every second table
				if(part_page == 1){ 
					try {
						document.newPage();
						page_number++;
					} catch (DocumentException e) {
						e.printStackTrace();
					}
				}

				PdfPTable pdfTable = new PdfPTable(9);
				TableModelImpl model = (TableModelImpl)sudokuVector.get(0);
				String title = "Sudoku " + sudoku_number + "  -  " + model.getLevelString(); //$NON-NLS-1$
				addModelToPdfTable(pdfTable, model, cellSize, title);

				// the current table is removed from the list
				// From top half to bottom half - y is decreased from pageHeight-40 to pageHeight/2-10
				sudokuVector.remove(0);
				// The first grid of a page hangs from 40 points below the top, the second from
				// just below the middle.
				float y = part_page == 1 ? pageHeight-40 : pageHeight/2-10; 

				pdfTable.writeSelectedRows(0, -1, (pageWidth - pdfTable.getTotalWidth())/2, y, pdfContentByte);
				// The footer is written when a page is full or after the last puzzle, so a
				// half-filled last page still gets one.
				if(sudokuVector.isEmpty() || part_page == 0){ 		// writes every second iteration from second table
					writePdfFootline( uuid, pageWidth, pdfContentByte, page_number );
				}
				part_page = part_page==0?1:0;	// toggle between first and second half
				
			}

			// size of a cell in solution PdfTable
			int page_part = 0;
			int solution_number = 0;
			// Two solution grids side by side across the page width less 140 points of margin.
			cellSize = (pageWidth - 140)/2/9; 

			// add new page with solutions
			if(!solutionVector.isEmpty()){
				document.newPage();
				page_number ++;
				addTitleToPdfDocument(document, Messages.getString("FileHandler.solutionTitle"), 60, null); //$NON-NLS-1$
				writeRandomToPdf(pageWidth, pdfContentByte, document.getPageSize().height()/4*3);				
				writePdfFootline( uuid, pageWidth, pdfContentByte, page_number );
			}

			// write solutions to PDF – two tables per row, left to right and top to bottom
			while(!solutionVector.isEmpty()){

				++solution_number;

				if(page_part == 0){
					try {
						document.newPage();
						page_number ++;
					} catch (DocumentException e) {
						e.printStackTrace();
					}
				}

				PdfPTable pdfTable = new PdfPTable(9);
				TableModelImpl m = (TableModelImpl)solutionVector.get(0);
				// add the model to the PDF Table
				addModelToPdfTable(pdfTable, m, cellSize, 
						String.format(Messages.getString("FileHandler.solution"), solution_number )); //$NON-NLS-1$
				solutionVector.remove(0);

				// from left top to bottom right corner
				float y = 730 - (page_part/2)*(80+9*cellSize);
				// Even slots are centred at a quarter of the page width and odd slots at three
				// quarters.
				float x = (1+ (page_part%2)*2) * pageWidth/4-pdfTable.getTotalWidth()/2;		
				pdfTable.writeSelectedRows(0, -1,x, y, writer.getDirectContent());

				// finish the page after the last solution or when the page is full
				if(solutionVector.isEmpty() || (y<(160+18*cellSize) && x>pageWidth/2)){
					writePdfFootline( uuid, pageWidth, pdfContentByte, page_number );
					page_part = 0;
				}else{
					page_part ++;
				}
			}
			document.close();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(fos != null){
				try { fos.close(); } catch (IOException e) { e.printStackTrace(); }
			}
		}
	}


	private void addTitleToPdfDocument(Document document, String title, int font_size, String subTitle) throws DocumentException{

		Paragraph p = new Paragraph();
		p.setAlignment( Element.ALIGN_CENTER );
		p.add( new Chunk( title, new Font(bfHelvetica, font_size)));

		if( subTitle != null){
			p.add(new Chunk( subTitle, new Font( bfHelvetica, 15)));
		}

		document.add(p);
	}

	private void writeRandomToPdf( float pageWidth, PdfContentByte pdfContentByte, float y ){
		// background watermark
		Random rand = new Random();
		float xwert = 0, ywert = 0, fontsize = 0;

		pdfContentByte.beginText();

		for(int i=0; i< 25; i +=1){
			// add some randomness for x and y coordinates
			xwert = ((pageWidth-200) * rand.nextFloat() + 100); 
			ywert = (y-200) * rand.nextFloat()+100; 
			// add some randomness for fontsize
			String ziffer = String.valueOf(rand.nextInt(10));
			fontsize = 100 * rand.nextFloat();
			pdfContentByte.setFontAndSize(bfCourier, fontsize); 
			pdfContentByte.showTextAligned(PdfContentByte.ALIGN_CENTER, ziffer, xwert, ywert, 0);
		}
		pdfContentByte.endText();

	}

	private void writePdfFootline(String uuid, float pageWidth, PdfContentByte pdfCB, int page_number){

		pdfCB.beginText();

		// creation text footer
		pdfCB.setFontAndSize(bfHelvetica, 10); 
		// The footer sits at fixed coordinates: right-aligned at x=550, 20 points above the page
		// bottom.
		pdfCB.showTextAligned(PdfContentByte.ALIGN_RIGHT, Messages.getString("FileHandler.created") + uuid, 550, 20, 0); //$NON-NLS-1$

		// page number
		pdfCB.setFontAndSize(bfHelvetica, 15); 
		pdfCB.showTextAligned(PdfContentByte.ALIGN_CENTER, "-" + page_number+"-", pageWidth/2, 20, 0); //$NON-NLS-1$ //$NON-NLS-2$

		pdfCB.endText();

	}
	
}
