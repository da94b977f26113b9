package com.galvovo.ui;

import static com.galvovo.uimodel.SudokuUIModel.SUMO;

import com.galvovo.model.CellValue;
import com.galvovo.ui.UIProperties.FONTS;
import com.galvovo.uimodel.TableModelImpl;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.MenuElement;

/**
 * The Sudoku base table class.
 * <p>
 * This class contains all the UI logic.
 * The model to be used is provided as parameter to constructor.
 * <p> 
 * The tables capabilities are:
 * <li>Key and mouse selection of cells.
 * <li>Cell value setting via keyboard and PopUp.
 * <li>Selective marking area of cells with the same value.
 * <li>Simultaneously update of model and contained cell values.
 * </p>
 */
public class SudokuTable extends JTable {
	/** String for null string value .*/
    private static final String    NULLSTRING = " ";

    private static final long serialVersionUID = 1L;

    /** The row component size change listener. */
	private final ComponentAdapter componentListener = new ComponentAdapter() {
        /** Adjust size when resizing. */
		@Override
        public void componentResized(ComponentEvent event) {
            // The event source is cast to JFrame, so this listener must only be registered on a
            // JFrame.
            adjustSize(((JFrame)(event.getSource())));
            SudokuTable.this.invalidate();
        }

        /** Adjust size when showing. */
        @Override
        public void componentShown(ComponentEvent event) {
            adjustSize(((JFrame)(event.getSource())));
        }
    };
    
    /** The key listener. */
    private final KeyAdapter       keyListener = new KeyAdapter() {
         @Override
         public void keyReleased(KeyEvent eventP) {
             boolean doUpdate   = false;
             int keycode = eventP.getKeyCode();

			 switch (keycode) {
			 case KeyEvent.VK_UP:
				 doUpdate = true;
				 // Adding 8 modulo 9 steps back one row and wraps from 0 to 8 without going
				 // negative; for example, (0+8)%9 = 8.
				 row = (row+8)%9;
				 break;

			 case KeyEvent.VK_DOWN:
				 doUpdate = true;
				 row = (row+1)%9;
				 break;

			 case KeyEvent.VK_RIGHT:
				 doUpdate = true;
				 col = (col+1)%9;
				 break;

			 case KeyEvent.VK_LEFT:
				 doUpdate = true;
				 // Same wrap as for rows: (0+8)%9 = 8 moves from the first column to the last.
				 col = (col+8)%9;
				 break;

			 case KeyEvent.VK_CONTROL:
				 doUpdate = true;
            	 SUMO.setValueMode();
				 break;

			 case KeyEvent.VK_SHIFT:
				 doUpdate = true;
            	 // Shift marks every cell holding the same digit as the current cell.
            	 SUMO.setMarkDigit(
            			 getValueAt(row, col).toString());
				 break;

			 case KeyEvent.VK_DELETE:
			 case KeyEvent.VK_BACK_SPACE:
				 setValueAt(null, row, col);
				 doUpdate = true;
				 break;

			 case KeyEvent.VK_SPACE:
			 case KeyEvent.VK_1:
			 case KeyEvent.VK_2:
			 case KeyEvent.VK_3:
			 case KeyEvent.VK_4:
			 case KeyEvent.VK_5:
			 case KeyEvent.VK_6:
			 case KeyEvent.VK_7:
			 case KeyEvent.VK_8:
			 case KeyEvent.VK_9:
				 doUpdate = true;
				 // VK_1 to VK_9 match the ASCII codes 49 to 57, so subtracting 48 gives the digit;
				 // for example, VK_5 (53) gives "5". Space stands for clearing the cell.
				 String value = keycode==KeyEvent.VK_SPACE? NULLSTRING : String.valueOf(keycode-KeyEvent.VK_0);
				 if (eventP.isAltDown()) {
	            	 SUMO.setMarkDigit(value);
				 } else {
					 // With Ctrl held down, the digit is entered as a candidate and value mode is
					 // restored afterwards, so candidate mode only lasts for this one keystroke.
					 if (eventP.isControlDown()) {
					   SUMO.setCandidateMode();
					 }
					 setCellValue(value, row, col);
					 if (eventP.isControlDown()) {
		            	 SUMO.setValueMode();
					 }
				 }
				 break;
				 
			case KeyEvent.VK_ESCAPE:
				doUpdate = true;
				((JFrame)(getTopLevelAncestor())).setExtendedState(Frame.ICONIFIED);
				break;
				
			 default:
				 doUpdate = false;
			 }
			 
			 if (doUpdate) {
       		  eventP.consume();		
       		  // Focus goes back to the component at the new cell so that later keystrokes still
       		  // reach this table.
       		  getComponentAt(getCellRect(row, col, true).getLocation()).requestFocus();
              sudoTM.fireTableDataChanged();
			 }
		 }
    };

    /** The mouse listener. */
    private final MouseAdapter     mouseListener = new MouseAdapter() {
         /** Mouse clicked. */
         @Override
         public void mouseClicked(MouseEvent eventP) {
             if (eventP.isPopupTrigger()) {
			     doPopup(eventP);
             }
         }
   
         /** Mouse pressed. */
         @Override
         public void mousePressed(MouseEvent eventP) {
            Point point = new Point(eventP.getX(), eventP.getY());
        	// Presses outside the table are ignored, so row and col always stay within the grid.
        	if (!contains(point)) return;
        	
        	updateRowCol(new Point(eventP.getX(), eventP.getY()));
             if (eventP.isPopupTrigger()) {
			     doPopup(eventP);
			     eventP.consume();
            } else {
            	SUMO.setMarkDigit(getValueAt(row, col).toString());
            }
        }
   
         /** Mouse released. */
         @Override
         public void mouseReleased(MouseEvent eventP) {
            if (eventP.isPopupTrigger()) {
			     doPopup(eventP);
			     eventP.consume();
            }
         }
    };

    /** The mouse motion listener to rule the auto marker. */
    public final MouseMotionAdapter movi = new MouseMotionAdapter() {
         /** Mouse moved. */
         @Override
         public void mouseMoved(MouseEvent eventP) {
        	 // While the popup is open, row and col stay frozen, so the menu choice applies to the
        	 // cell it was opened on.
        	 if (popupMenu.isShowing()) return;
        	 Point point = null;
        	 point = new Point(eventP.getX(), eventP.getY());
        	 boolean doDataChange = false;
         	 if (contains(point)) {
         		getComponentAt(point).requestFocus();
         	 }
        	 doDataChange = updateRowCol(point);
        	 if (eventP.isShiftDown()) {
         		 CellValue val = (CellValue)getValueAt(row, col);
                 // Empty cells have no value to mark, so the Shift marking is skipped for them.
                 if (!val.isEmpty()) {
                   int value = val.getValue();
                   sudoTM.markPossibleCells(value);
                   doDataChange = true;
                 }
         	 } 
                   
             if (doDataChange) {
            	 sudoTM.fireTableDataChanged();
             }
         }
     };

    /** Local store for current popup. */
    private JPopupMenu     popupMenu = null;

    /** Current selected row.   */
    private int                  row = 0;
    
    /** Current selected column. */
    private int                  col = 0;
    
    /**
     * Construct a ui for sudoku.
     * 
     * @param tm The table model to work off.
     */
    public SudokuTable(TableModelImpl tm) {
    	super(tm);
        sudoTM = tm;

        setMinimumSize   (new Dimension(300, 300));
        setPreferredSize(new Dimension(500, 495));
        setBorder(BorderFactory.createEmptyBorder(1,1,1,1));
        // Columns are fixed at what the model provided and are not rebuilt when the model data
        // changes.
        setAutoCreateColumnsFromModel(false);
        setShowGrid(true);
        setGridColor(Color.black);
        setAutoResizeMode(AUTO_RESIZE_SUBSEQUENT_COLUMNS);

        setDefaultRenderer(Integer.class, new TableCellRendererImpl());

        addPopup();
        setCellSelectionEnabled(false);
        addMouseListener     (mouseListener);
        addMouseMotionListener(movi);
        addKeyListener       (keyListener);
    }

    private void addPopup() {
       popupMenu = new JPopupMenu();
       for (int i=0; i<9; i++) {
          // Each menu item carries its label as its action command, and selectValue forwards that
          // label: "1" to "9", or NULLSTRING to clear the cell.
          popupMenu.add(new Command(SudokuTable.this, "selectValue", SUMO.getDefaults()));
          ((JMenuItem)popupMenu.getSubElements()[i]).setText(String.valueOf(i+1));
       }
       
       // add deleter
       popupMenu.add(new Command(SudokuTable.this, "selectValue", SUMO.getDefaults()));
       ((JMenuItem)popupMenu.getSubElements()[9]).setText(NULLSTRING);
    }
   
    /**
     * Adjust font and row size according to frame dimension.
     * 
     * @param frame The frame to act upon.
     */
    private void adjustSize(JFrame frame) {
        int rheight = 0;
        int rwidth = 0;
        int height = 0;
        int width = 0;

        width     = frame.getWidth();
    	// The width comes from the frame but the height comes from the table itself; 12 pixels are
    	// taken off the width, presumably for frame insets, before dividing by 9.
    	height    = getHeight();
        rheight   = height / 9;
        rwidth    = (width-12) / 9;

        // Below 10 pixels per cell the row height and fonts are left unchanged.
        if (rheight<10 || rwidth<10) return;
        setRowHeight(rheight);
        
        int size;
        // The font is sized from whichever dimension is tighter. For example, with rheight 40 and
        // rwidth 24, 24 < 30, so size = 32, giving a value font of 24 and a candidate font of 8.
        if (rwidth<rheight*3/4) {
        	size = rwidth*4/3;
        } else {
           size = rheight;
        }
        UIProperties.UIProps.put( FONTS.normal, new Font("Arial", Font.PLAIN, size*3/4));
        UIProperties.UIProps.put( FONTS.fat, new Font("Arial", Font.BOLD, size*3/4));
        UIProperties.UIProps.put( FONTS.candidate, new Font("Arial", Font.BOLD, size*21/80));
    }

    /** Clear all the candidates if any. */
    public void clearCandidates() {
        sudoTM.setAllCandidates(false);
    }

    /**
     * Do the popup.
     * <p>
     * all relevant popup menu items will be enabled and others will be disabled.
     * </p>
     * 
     * @param eventP The mouse event.
     */
    private void doPopup(MouseEvent eventP) {
    	// When validation is off, every digit is enabled; when it is on, only the digits the model
    	// reports as possible for this cell are enabled.
    	boolean valid = !SUMO.isValidateSelected();
        MenuElement[] elements = popupMenu.getSubElements();
        for (int i=0; i<9; i++) {
        	elements[i].getComponent().setEnabled(valid || sudoTM.isPossibleValue(i+1, row, col));
        }
        popupMenu.show(eventP.getComponent(), eventP.getX(), eventP.getY());
    }
    
    /**
     * Get The selected column.
     * 
     * @return The column.
     */
    public int getCol() {
    	return col;
    }
    
    /**
     * Get the component that listens to size aspects.
     * 
     * @return The Component size listener.
     */
    public ComponentAdapter getCompi() {
        return componentListener;
    }
    
    /**
     * Get the selected row.
     * 
     * @return The selected row.
     */
    public int getRow() {
    	return row;
    }

    /**
     * Is the cell selectable.
     * <p>
     * To enable key nd mouse selection for this table.
     * </p>
     * 
     * @param rowP	   The row to check.   
     * @param columnP  The column to check.
     * 
     * @return If selectable.
     */
    @Override
    public boolean isCellSelected(int rowP, int columnP) {
        // Every cell reports the same selection state, which is the table-wide flag switched by
        // showTracker; the renderer then works out the highlighting from row and col.
        return getCellSelectionEnabled();
   }

    /**
     * Get the selection  from the command.
     * <p>
     * The selection is obtained from the popup menu.
     * </p>
     * 
     * @param eventP The event command.
     */
    public void selectValue(ActionEvent eventP) {
        setCellValue(eventP.getActionCommand(), getRow(), getCol());
    }

    /**
     * Set a cell to value.
     * <p>
     * When in candidate mode, a change to the value will only 
     * reset or toggle the appropriate candidate bit.
     * </p>
     * 
     * @param valueS The working value.
     * @param rowINT The working row position.
     * @param colINT The working column position.
     */
    public void setCellValue(String valueS, int rowINT, int colINT) {
    	// In candidate mode, digits toggle a candidate bit, but NULLSTRING still clears the cell
    	// value.
    	if (SUMO.isCandidateMode() && !valueS.startsWith(NULLSTRING)) {
    		sudoTM.toggleCandidateAt(Integer.valueOf(valueS), rowINT, colINT); 
    		sudoTM.fireTableDataChanged();
    	} else {
    		sudoTM.setValueAt(valueS, rowINT, colINT);
    	}
    }

    /** Show all the candidates if any. */
    public void showCandidates() {
        sudoTM.setAllCandidates(true);
    }
    
    /**
     * Show a tracker for changing values on keyboard entry.
     */
    public void showTracker() {
    	SUMO.toggleShowTracker();
        setCellSelectionEnabled(SUMO.isTracking());
        sudoTM.fireTableDataChanged();
    }
   
    /**
     * Update the current row and col for view by model.
     * 
     * @param pointP The org point.
     * 
     * @return Whether anything has been changed.
     */
    private boolean updateRowCol(Point pointP) {
    	int currrow = rowAtPoint(pointP);
    	int currcol = columnAtPoint(pointP);
    	// A change is reported only when the point lands on a different cell inside the 9x9 grid;
    	// rowAtPoint returns -1 outside the grid, and that case is filtered out here.
    	boolean doDataChange = (currcol != col || currrow != row)
    		&& 0<=currrow && currrow<9 && 0<=currcol && currcol<9;

    	if (doDataChange) {
    	   row = currrow;
    	   col = currcol;
    	}
    	return doDataChange;
    }

	public TableModelImpl sudoTM    = null;
}
