/*
 * Renders each cell of the 9x9 Sudoku table with one of two shared components: a centered label
 * for a value, or a 3x3 inner table listing the candidate digits. The background comes from the
 * selected row and column read off the SudokuTable, the cell's box and whether it is marked; the
 * foreground shows fixed versus working values. Each cell's border draws the box lines, unless the
 * model shows invalid cells and this one is invalid. Because the same label and table serve every
 * cell, every visual property is set again on each call.
 */
package com.galvovo.ui;

import com.galvovo.model.CellValue;
import com.galvovo.ui.UIProperties.COLORS;
import com.galvovo.ui.UIProperties.FONTS;
import com.galvovo.uimodel.TableModelImpl;

import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class TableCellRendererImpl implements TableCellRenderer {

	/**
	 * Slot 0 is rewritten per cell with the box colour; slots 1 to 3 are picked by how many of
	 * row, column and box match the selection; slot 4 is for marked cells.
	 */
	private COLORS    []bgSelCols 	 = {
		COLORS.bg, COLORS.bgSelected, COLORS.bgSelected1,
		COLORS.bgSelected2, COLORS.bgMarked
	 };

	JLabel	   valueLabel 	 = null;
	JTable 	   candidateTable= null;
	Border[][] borders		 = null;
	Border	   invalidBorder = null;

	private static final long serialVersionUID = 1L;
	
	public TableCellRendererImpl() {
		valueLabel 	 = new JLabel();
		valueLabel.setHorizontalAlignment(JLabel.CENTER);
		valueLabel.setOpaque(true);
		valueLabel.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);

		// Candidate digit i+1 sits at row i/3, column i%3, so 5 lands in the centre.
		candidateTable = new JTable(3, 3);
		borders		 = new Border[9][9];
		candidateTable.setShowGrid(false);
		DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
		renderer.setHorizontalAlignment(JLabel.CENTER);
		renderer.setBorder(BorderFactory.createEmptyBorder());
		candidateTable.setDefaultRenderer(Object.class, renderer);
		candidateTable.setOpaque(true);
		candidateTable.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);

		invalidBorder = BorderFactory.createLineBorder(
			UIProperties.UIProps.getColor(COLORS.bdNotValid), 3);
		
		Color bdColor = UIProperties.UIProps.getColor(COLORS.bd);
		// Box lines: row 2 or 5 gets a 2-pixel bottom edge, column 2 or 5 a 2-pixel right edge,
		// and the first row and column a 1-pixel outer edge; cell (2,5) gets both thick edges.
		for (int rw=0; rw<9; rw++) {
			for (int cl=0; cl<9; cl++) {
			  int bthick = rw==2 || rw == 5 ? 2 : 0;
			  int rthick = cl==2 || cl == 5 ? 2 : 0;
			  int tthick = rw==0 ? 1 : 0;
			  int lthick = cl==0 ? 1 : 0;
			  borders[rw][cl] = BorderFactory.createMatteBorder(
					  tthick, lthick, bthick, rthick, bdColor);	
			}
		}
	}

	@Override
	public Component getTableCellRendererComponent(JTable tableP, Object objectP, boolean isSelectedP,
			boolean hasFocusP, int rowP, int columnP) {
		
		int               col  = ((SudokuTable)tableP).getCol();
		int               row  = ((SudokuTable)tableP).getRow();
		TableModelImpl    tm   = (TableModelImpl)tableP.getModel();
		CellValue         cv   = (CellValue)objectP;
		JComponent 	      comp = null;
		boolean           colored = false;
		colored = cv.isMarked();
		Color             fgrnd = UIProperties.UIProps.getColor(cv.isFixed() ? COLORS.fg :COLORS.fgWork);
		int               bgidx = 0;

		// Boxes alternate colour by box index parity; row 4, column 7 gives 1*3+2=5, odd, so bg2.
		bgSelCols[0] = (rowP / 3 * 3 + columnP / 3) %2 ==0 ? COLORS.bg : COLORS.bg2;
		if (colored) {
			if (rowP==row && columnP == col) {
				bgidx = 1;
			} else {
				bgidx = 4;
			}
		} else {
			// With tracking on, the selected cell matches row, column and box, giving 3
			// (bgSelected2); a cell sharing only row and box gives 2.
			if (isSelectedP) {
				bgidx+=rowP==row    ? 1 : 0;
				bgidx+=columnP==col ? 1 : 0;
				bgidx+= rowP/3*3+columnP/3 ==  row/3*3+col/3 ? 1 : 0;
			} else {
				if (rowP==row && columnP == col) {
					bgidx = 1;
			    }
			}
		}
		Color bgrnd = UIProperties.UIProps.getColor(bgSelCols[bgidx]);
		// Inverting the background keeps marked digits readable.
		if (colored) fgrnd = UIProperties.UIProps.inverse(bgrnd);	
		
		Border border   = tm.showInvalid() && !cv.isValid()
				? invalidBorder : borders[rowP][columnP];
		comp			= cv.hasCandidates() ? candidateTable : valueLabel;
		Font font = UIProperties.UIProps.getFont(FONTS.fat);
				
		if (cv.hasCandidates()) {
			font = UIProperties.UIProps.getFont(FONTS.candidate);
			boolean[] candidates = cv.getCandidates();		
			for (int i=0; i<candidates.length; i++) {
				candidateTable.setValueAt(
					candidates[i]?Integer.valueOf(i+1):"", i/3, i%3);
				// A third of the outer row height lets the three candidate rows fill one cell.
				candidateTable.setRowHeight(tableP.getRowHeight()/3);
			}
		} else {
			if (!cv.isFixed()) {
				font = UIProperties.UIProps.getFont(FONTS.normal);
			} 
			valueLabel.setText(cv.toString());
		}
		comp.setBackground(bgrnd);
		comp.setForeground(fgrnd);
		comp.setFont(font);
        comp.setBorder(border);		
		return comp;
	}
}
